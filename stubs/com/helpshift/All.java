// Stand-in for Helpshift's support provider, which is not served here.
package com.helpshift;

public final class All {
    private static final All sInstance = new All();

    public static All getInstance() {
        return sInstance;
    }
}

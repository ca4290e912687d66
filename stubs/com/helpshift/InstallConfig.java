// Stand-in for Helpshift's install options, which are not served here; it holds none.
package com.helpshift;

public final class InstallConfig {
    public static final class Builder {
        public InstallConfig build() {
            return new InstallConfig();
        }
    }
}

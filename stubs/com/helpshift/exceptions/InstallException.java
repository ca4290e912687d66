// Stand-in for Helpshift's install failure, which is not served here.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}

// Stand-in for Helpshift's Core, which is not served here: it checks the install keys and logs
// the install; there is no support server behind it.
package com.helpshift;

import android.app.Application;
import android.util.Log;

import com.helpshift.exceptions.InstallException;

public final class Core {
    private static final String TAG = "Helpshift";
    private static All sProvider;

    public static void init(All provider) {
        sProvider = provider;
    }

    public static void install(Application app, String apiKey, String domain, String appId, InstallConfig config)
            throws InstallException {
        if (sProvider == null) {
            throw new InstallException("Core.init must be called before install");
        }
        if (isEmpty(apiKey) || isEmpty(domain) || isEmpty(appId)) {
            throw new InstallException("apiKey, domain and appId must not be empty");
        }
        Log.i(TAG, "Installed for " + appId + " at " + domain);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

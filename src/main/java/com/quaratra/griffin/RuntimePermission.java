/*
 * Runs an Android runtime-permission request for a list of permissions, records each outcome in a
 * map, mirrors some outcomes into PlatformUtils flags and reports them through a Checked callback.
 * prompt records already-granted permissions at once. For each other permission it shows a
 * non-cancelable rationale dialog whose OK button starts the OS request. The hosting activity must
 * forward onRequestPermissionsResult here so those answers get recorded. When the map holds as
 * many entries as the requested list, onAllPermissionsChecked reports whether every recorded
 * result is true.
 */
package com.quaratra.griffin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class RuntimePermission {

    static private String LOG_TAG = "RuntimePermission";

    private Activity m_activity;
    private String[] m_needed;

    /**
     * Request code sent with every OS request, and onRequestPermissionsResult ignores results with
     * any other code.
     */
    private final int m_requestRationale = 1;

    /**
     * Gets one onPermissionChecked per recorded result, plus onAllPermissionsChecked whenever the
     * recorded count matches the requested count.
     */
    public interface Checked {
        void onAllPermissionsChecked(Boolean allGranted);
        void onPermissionChecked(String permission, Boolean allowed, Boolean neverAskAgain);
    }

    private Checked m_callback;

    // Result of each permission checked so far.
    private HashMap<String, Boolean> m_checked;

    public RuntimePermission()
    {
        m_checked = new HashMap<String, Boolean>();
    }

    /**
     * rationales is indexed in step with perms, so rationales[i] belongs to perms[i], and it must
     * be at least as long as perms or the loop throws.
     */
    public void prompt(Activity activity, String[] perms, String[] rationales, Checked callback)
    {
        m_activity = activity;
        m_callback = callback;
        // A fresh map keeps results from an earlier prompt out of this prompt's count.
        m_checked = new HashMap<String, Boolean>();
        m_needed = perms;

        // Pairs each pending permission with its rationale, so each dialog's listener requests
        // only its own permission.
        class Permission {
            public String m_id;
            public String m_rationale;
            Permission(String id, String rationale) { m_id = id; m_rationale = rationale; }
        }

        // Prepare a list of permissions that need to be checked on callback.
        Vector<Permission> permissionsToCheck = new Vector<Permission>();

        // See which permissions are already checked.
        for (int i = 0; i < m_needed.length; i++)
        {
            String permission = m_needed[i];
            String rationale = rationales[i];

            if (ContextCompat.checkSelfPermission(m_activity, permission) == PackageManager.PERMISSION_GRANTED)
            {
                Log.d(LOG_TAG, "Already approved: " + permission);

                onPermissionChecked(permission, true);
            } else {
                Log.d(LOG_TAG, "Scheduling check: " + permission);
                permissionsToCheck.add(new Permission(permission, rationale));
            }
        }

        // If all permissions checked just exit early.
        Boolean allPermissionsChecked = m_checked.size() == m_needed.length;
        // Example: with three permissions of which two are granted, the size is 2, not 3, so
        // dialogs are shown. With all three granted the size is 3, and the callback fires before
        // prompt returns.
        if (allPermissionsChecked)
        {
            onAllPermissionsChecked();

        } else {

            // For any check that hasn't been performed show a rationale
            // and once the user clicks ok on it, show the OS permission dialog.

            for (final Permission permission : permissionsToCheck)
            {
                Log.d(LOG_TAG, "Showing rationale: "+permission.m_id);

                // One dialog per pending permission, and each OK click requests that single
                // permission, so results arrive one permission per callback.
                showAlert(permission.m_rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d(LOG_TAG, "Having OS prompt for "+permission.m_id+" permission");
                        ActivityCompat.requestPermissions(m_activity, new String[]{ permission.m_id }, m_requestRationale);
                    }
                });
            }
        }
    }

    // Callback from Android with result of permission request dialog.
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode != m_requestRationale)
        {
            Log.e(LOG_TAG, "Invalid request code for permission callback: "+requestCode);
            return;
        }

        // A mismatch is only logged, and the loop below still reads grantResults at every index of
        // permissions.
        if (permissions.length != grantResults.length)
        {
            Log.e(LOG_TAG, "Error in permissions request: length of results array is not the same length as permissions array");
        }

        // Set result on all requested permissions.
        for (int i=0; i<permissions.length; i++)
        {
            Boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Log.d(LOG_TAG, "Callback for " + permissions[i] + " = " + permissionGranted.toString());
            onPermissionChecked(permissions[i], permissionGranted);
        }

        // Callback if all checks have been done.
        Boolean allPermissionsChecked = m_checked.size() == m_needed.length;
        if (allPermissionsChecked)
        {
            onAllPermissionsChecked();
        }
    }

    // This function is called when a permission has been granted or denied.
    private void onPermissionChecked(String permission, Boolean allowed)
    {
        Log.d(LOG_TAG, "On permission checked " + permission + " " + allowed.toString());

        // Flag as checked and record result.
        m_checked.put(permission, allowed);

        // Only these three permissions update PlatformUtils flags, and any other permission is
        // recorded only in the map.
        if (permission.equals(Manifest.permission.GET_ACCOUNTS))
        {
            PlatformUtils.setCanGetAccounts(allowed);
        }

        else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            PlatformUtils.setCanWriteExternalStorage(allowed);
        }

        else if (permission.equals(Manifest.permission.READ_PHONE_STATE))
        {
            PlatformUtils.setCanGetPhoneState(allowed);
        }

        // Call callback for this.
        if (m_callback != null)
        {
            // No rationale to show means the user chose not to be asked again.
            Boolean neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permission);
            m_callback.onPermissionChecked(permission, allowed, neverAskAgain);
        }
    }

    private void onAllPermissionsChecked()
    {
        // All granted if #permissions granted == #permissions checked.
        Boolean allGranted = Collections.frequency(m_checked.values(), true) == m_checked.size();
        Log.d(LOG_TAG, "All permissions checked " + allGranted.toString());

        if (m_callback != null)
        {
            m_callback.onAllPermissionsChecked(allGranted);
        }
    }

    //
    // Helper functions for showing alerts as required.
    //

    public void showAlert(final String message, final DialogInterface.OnClickListener okListener) {
        // Posting to the UI thread lets this be called from any thread, because the dialog must be
        // built and shown there.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(m_activity)
                        .setMessage(message)
                        .setPositiveButton("OK", okListener)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Same non-cancelable dialog as showAlert, but the caller supplies the positive button's
     * label.
     */
    public void showSettingsAlert(final String message, final String okButton, final DialogInterface.OnClickListener okListener) {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(m_activity)
                        .setMessage(message)
                        .setPositiveButton(okButton, okListener)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }
}

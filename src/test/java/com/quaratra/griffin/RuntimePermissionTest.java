/*
 * Drives RuntimePermission.prompt through Robolectric. Permissions that are already granted are
 * reported at once. A missing permission shows its rationale; its OK asks the OS with request code
 * 1, and onRequestPermissionsResult reports each answer to the Checked callback. A final
 * all-granted call comes once every permission has a result. The checks list records each callback
 * as a string in call order, and the READ_PHONE_STATE answer is expected to be mirrored in
 * PlatformUtils.canGetPhoneState.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionTest {
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    /**
     * Holds "permission allowed neverAskAgain" for each permission result and "all granted" for
     * completion.
     */
    private final List<String> checks = new ArrayList<>();
    private Activity activity;

    private final RuntimePermission.Checked callback = new RuntimePermission.Checked() {
        @Override
        public void onAllPermissionsChecked(Boolean allGranted) {
            checks.add("all " + allGranted);
        }

        @Override
        public void onPermissionChecked(String permission, Boolean allowed, Boolean neverAskAgain) {
            checks.add(permission + " " + allowed + " " + neverAskAgain);
        }
    };

    @Before
    public void handInActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformUtils.setActivity(activity);
        // Starts the mirrored phone flag at false so that a grant turning it true can be seen.
        PlatformUtils.setCanGetPhoneState(false);
    }

    // The rationale's OK leads to the OS prompt for that one permission.
    private PermissionsRequest acceptRationale(String rationale) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rationale, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the request posted by the OK click happens before the last
        // request is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void rationaleThenOsPromptThenCallbacksAndMirroredFlag() {
        // Only GET_ACCOUNTS is pre-granted, so it is reported during prompt, before any dialog,
        // with both flags true.
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        RuntimePermission permission = new RuntimePermission();
        // Rationales match permissions by index, so "To keep your progress" belongs to
        // READ_PHONE_STATE, the one that is still missing.
        permission.prompt(activity, new String[] {ACCOUNTS, PHONE}, new String[] {"To find friends", "To keep your progress"}, callback);
        assertEquals(List.of(ACCOUNTS + " true true"), checks);

        PermissionsRequest request = acceptRationale("To keep your progress");
        assertArrayEquals(new String[] {PHONE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);

        permission.onRequestPermissionsResult(1, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The phone result is followed by completion, because the accounts permission had already
        // been checked.
        assertEquals(List.of(ACCOUNTS + " true true", PHONE + " true true", "all true"), checks);
        assertTrue(PlatformUtils.canGetPhoneState());
    }

    @Test
    public void completionNeedsEveryResultAndADenialFailsIt() {
        RuntimePermission permission = new RuntimePermission();
        // Neither permission is granted, so nothing is reported until results arrive.
        permission.prompt(activity, new String[] {ACCOUNTS, PHONE}, new String[] {"a", "b"}, callback);
        assertTrue(checks.isEmpty());

        // Another request code, or an interrupted request with no results, records nothing.
        permission.onRequestPermissionsResult(2, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        permission.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(checks.isEmpty());

        permission.onRequestPermissionsResult(1, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial reports false, and the phone flag stays false.
        assertEquals(List.of(PHONE + " false true"), checks);
        assertFalse(PlatformUtils.canGetPhoneState());
        permission.onRequestPermissionsResult(1, new String[] {ACCOUNTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Index 1 holds the accounts result; completion comes only after both answers, and the
        // earlier denial makes it false.
        assertEquals("all false", checks.get(2));

        // With nothing left to ask, or nothing asked, completion comes at once and no rationale shows.
        checks.clear();
        // Clears earlier dialogs so that the null check below sees only these prompts.
        ShadowAlertDialog.reset();
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        new RuntimePermission().prompt(activity, new String[] {PHONE}, new String[] {"a"}, callback);
        new RuntimePermission().prompt(activity, new String[0], new String[0], callback);
        // The granted phone permission gives one result and completion; the empty prompt gives
        // completion alone.
        assertEquals(List.of(PHONE + " true true", "all true", "all true"), checks);
        assertTrue(PlatformUtils.canGetPhoneState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

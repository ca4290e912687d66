/*
 * Checks how PlatformUtils tracks activities, builds the storage path and user agent, and defers
 * preference writes until commit.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {

    @Test
    public void layerFindsTheActivityItWasHanded() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformUtils.setActivity(first);
        // A second activity replaces the current one, but the initial activity stays the first one
        // handed in.
        PlatformUtils.setActivity(second);

        assertSame(second, PlatformUtils.getActivity());
        assertSame(first, PlatformUtils.getInitialActivity());
        assertEquals(first.getFilesDir().getAbsolutePath(), PlatformUtils.getStorageDir());
        // The format is package/version (Android release; device), with the release and device
        // taken from the Robolectric environment.
        assertEquals("com.quaratra.futurama/1.0 (Android 15; robolectric)", PlatformUtils.getUserAgent());

        // Preferences wait in one editor until committed, in the app's default file.
        PlatformUtils.setStringPreference("internal_domain", "game.test");
        // A pending value can't be read back before the commit; a missing key reads as an empty
        // string, not null.
        assertEquals("", PlatformUtils.getStringPreference("internal_domain"));
        PlatformUtils.commitPreferences();
        assertEquals("game.test", PreferenceManager.getDefaultSharedPreferences(first).getString("internal_domain", null));
    }
}

/*
 * Tests DeviceConfig on a Robolectric activity. It covers the chain of device id sources, the
 * preference cache for the chosen id and its type, the cached JSON of all ids, the run counters,
 * the network name and Wi-Fi link speed, the platform type and billing flags, and the user
 * country. Each test hands a fresh activity to PlatformUtils and starts without phone-state
 * access. Shadows set the system services' answers before each call.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quaratra.griffin.DeviceConfig.AndroidPlatformType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    private Activity activity;
    private DeviceConfig config;

    @Before
    public void handInActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformUtils.setActivity(activity);
        // IMEI reads depend on this flag as well as on the permission, so tests begin without it.
        PlatformUtils.setCanGetPhoneState(false);
        config = new DeviceConfig(activity, "game_app");
    }

    /**
     * Makes a connected, available network of the given type and subtype the active one, which
     * getNetworkInfo reads.
     */
    private void connect(int type, int subtype) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void readsIdsRunCountersNetworkPlatformAndCountry() throws Exception {
        // No IMEI, ANDROID_ID or serial here: the id is a random one, kept on external storage.
        String id = config.getDeviceId();
        assertEquals("TINY_RANDOM_ID", config.getIdType());
        assertEquals(id, Files.readAllLines(Paths.get(DeviceConfig.getRandomIdPath())).get(0));
        assertEquals(id, config.getAllIds().getString("RANDOM_ID"));

        config.incrementRuns();
        config.incrementRuns();
        // Both counters start at zero on this fresh install, so two increments give 2 for the
        // overall and the per-version count.
        assertEquals(2, config.getRunNumber());
        assertEquals(2, config.getRunNumberThisVersion());

        connect(ConnectivityManager.TYPE_WIFI, 0);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        // The link speed is -1 while the connected BSSID is missing from the scan results; once a
        // scan lists it, its 72 Mbps is reported.
        assertEquals(-1, config.getNetworkLinkMbps());
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "", -50, 2412)));
        assertEquals("Wi-Fi", config.getNetworkInfo());
        assertEquals(72, config.getNetworkLinkMbps());

        // With no extra store installed and the default manufacturer the type is GOOGLE, with
        // hasGoogleBilling true and hasAmazonBilling false.
        assertEquals(AndroidPlatformType.GOOGLE, config.getPlatformType());
        assertTrue(config.hasGoogleBilling());
        assertFalse(config.hasAmazonBilling());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        // The SIM's lowercase country code comes back uppercased.
        assertEquals("FR", config.getUserCountry());
    }

    @Test
    public void deviceIdChainAndItsCache() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Permission alone is not enough: canGetPhoneState is still false, so the IMEI set here is
        // ignored for now.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setDeviceId("356938035643809");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER-1");

        // Without phone-state access the IMEI is not read; the listed ANDROID_ID counts as none.
        assertEquals("SER-1", config.getDeviceId(false));
        assertEquals("SERIAL_ID", config.getIdType());
        // Passing false bypasses the cache, so nothing is stored under "identifier".
        assertEquals("", PlatformUtils.getStringPreference("identifier"));

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", config.getDeviceId(false));
        assertEquals("ANDROID_ID", config.getIdType());

        PlatformUtils.setCanGetPhoneState(true);
        shadowOf(phone).setDeviceId("000000000000000");
        // This IMEI is not used; the ANDROID_ID is returned instead.
        assertEquals("a1b2c3", config.getDeviceId(false));
        shadowOf(phone).setDeviceId("356938035643809");
        // The cached call stores the IMEI and its type, since the bypassing calls left the cache
        // empty.
        assertEquals("356938035643809", config.getDeviceId());
        assertEquals("IMEI_ID", PlatformUtils.getStringPreference("identifier_type"));

        // The cached pair wins until the cache is bypassed; hackedImei beats every device source.
        PlatformUtils.setStringPreference("hackedImei", "hacked-1");
        PlatformUtils.commitPreferences();
        assertEquals("356938035643809", config.getDeviceId());
        assertEquals("hacked-1", config.getDeviceId(false));
        // The hackedImei value is reported with the IMEI_ID type.
        assertEquals("IMEI_ID", config.getIdType());
    }

    @Test
    public void allIdsComeFromACacheThatParses() {
        String cached = "{\"ANDROID_ID\":\"cached\"}";
        PlatformUtils.setStringPreference("android_identifiers", cached);
        PlatformUtils.commitPreferences();
        // A cached string that parses is returned unchanged.
        assertEquals(cached, config.getAllIds().toString());
        // Bypassing the cache neither reads nor writes it.
        assertTrue(config.getAllIds(false).has("RANDOM_ID"));
        assertEquals(cached, PlatformUtils.getStringPreference("android_identifiers"));

        PlatformUtils.setStringPreference("android_identifiers", "{broken");
        PlatformUtils.commitPreferences();
        // An unparsable cache is rebuilt from the device and written back.
        JSONObject rebuilt = config.getAllIds();
        assertTrue(rebuilt.has("RANDOM_ID"));
        assertEquals(rebuilt.toString(), PlatformUtils.getStringPreference("android_identifiers"));
    }

    @Test
    public void networkTypeAndSubtypeTables() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No active network gives an empty string.
        assertEquals("", config.getNetworkInfo());
        connect(ConnectivityManager.TYPE_MOBILE, 13);
        // Mobile names its subtype: 13 maps to LTE.
        assertEquals("mobile, LTE", config.getNetworkInfo());
        connect(ConnectivityManager.TYPE_ETHERNET, 40);
        // Ethernet ignores the subtype, and a type the table does not name prints "?" before its
        // subtype name.
        assertEquals("Ethernet", config.getNetworkInfo());
        connect(17, 3);
        assertEquals("?, UMTS", config.getNetworkInfo());
    }

    @Test
    public void amazonDevicesAndStoreDecideBilling() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.amazon.venezia";
        shadowOf(activity.getPackageManager()).installPackage(store);
        // Installing the store package alone gives GOOGLE_WITH_AMAZON, with both billing flags
        // set.
        assertEquals(AndroidPlatformType.GOOGLE_WITH_AMAZON, config.getPlatformType());
        assertTrue(config.hasGoogleBilling() && config.hasAmazonBilling());

        ShadowBuild.setManufacturer("Amazon");
        // Setting the manufacturer as well outranks the store check, and hasGoogleBilling becomes
        // false.
        assertEquals(AndroidPlatformType.AMAZON_KINDLE, config.getPlatformType());
        assertFalse(config.hasGoogleBilling());
    }
}

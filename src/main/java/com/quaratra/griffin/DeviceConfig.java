/*
 * Gathers device and app facts for a given Context and caches some of them. getDeviceId picks one
 * identifier through a fallback chain of IMEI, ANDROID_ID, hardware serial and a random ID kept in
 * a file on external storage. It stores the chosen value and its type name through PlatformUtils
 * preferences and records the type in idtype for getIdType. getAllIds caches every available
 * identifier as one JSON string. Run counters live in the default SharedPreferences, and the
 * remaining getters report network, build, locale and store-platform details.
 */
package com.quaratra.griffin;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfig {
    private final static String LOGTAG = "DeviceConfig";

    private Context context;
    private String appId;
    private SharedPreferences appprefs;

    /**
     * A null appId fails at construction with a RuntimeException.
     */
    public DeviceConfig(Context context, String appId) {
        this.context = context;
        this.appprefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.appId = appId;
        if (this.appId == null) {
            throw new RuntimeException("DeviceConfig requires an appId to be set.");
        }
    }

    public String getDeviceId() {
        return getDeviceId(true);
    }

    /**
     * With useCache true, a stored identifier and type are returned as long as both are non-empty;
     * otherwise the chain is walked and the result is stored.
     */
    public String getDeviceId(boolean useCache) {
        // A few guaranteed-by-OS IDs are available on Android, so look up the cached ID (or fetch)
        String id, stype = "";
        if (useCache) {
            id = PlatformUtils.getStringPreference("identifier");
            stype = PlatformUtils.getStringPreference("identifier_type");

            if (!id.isEmpty() && !stype.isEmpty()) {
                // valueOf needs the exact enum name that was stored, which is why the enum names
                // must not change.
                idtype = DeviceIdentifierType.valueOf(stype);
                return id;
            }
        }

        // A non-empty "hackedImei" preference takes the place of the real IMEI and is still typed
        // as IMEI_ID.
        id = PlatformUtils.getStringPreference("hackedImei");
        if (id.isEmpty())
            id = getIMEI();
        idtype = DeviceIdentifierType.IMEI_ID;

        // Each later source is tried only while id is still null, so the first source that yields
        // a value sets both id and idtype.
        if (id == null) {
            id = getAndroidId();
            idtype = DeviceIdentifierType.ANDROID_ID;
        }
        if (id == null) {
            id = getSerial();
            idtype = DeviceIdentifierType.SERIAL_ID;
        }
        if (id == null) {
            id = getRandomId();
            idtype = DeviceIdentifierType.TINY_RANDOM_ID;
        }

        // Both keys are written together so the cached branch above finds a matching id and type
        // on the next call.
        if (useCache) {
            PlatformUtils.setStringPreference("identifier", id);
            PlatformUtils.setStringPreference("identifier_type", idtype.name());
            PlatformUtils.commitPreferences();
        }
        return id;
    }

    public String getOsType() {
        return "android";
    }

    public JSONObject getAllIds() {
        return getAllIds(true);
    }


    /**
     * The cached JSON is returned as is; if it fails to parse, the code falls through and rebuilds
     * the object from the live sources.
     */
    public JSONObject getAllIds(boolean useCache) {
        JSONObject idents = new JSONObject();
        if (useCache) {
            String val = PlatformUtils.getStringPreference("android_identifiers");
            if (!val.isEmpty()) {
                try {
                    idents = new JSONObject(val);
                    return idents;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {

            // Each identifier is added under its own key only when it is non-null, so the object
            // may hold anywhere from no keys to all five.
            String imeiId = getIMEI();
            if (imeiId != null)
                idents.put("IMEI_ID", imeiId);

            String serialId = getSerial();
            if (serialId != null)
                idents.put("SERIAL_ID", serialId);

            String androidId = getAndroidId();
            if (androidId != null)
                idents.put("ANDROID_ID", androidId);

            String randomid = getRandomId();
            if (randomid != null)
                idents.put("RANDOM_ID", getRandomId());

            String wifiId = getMacAddress();
            if (wifiId != null)
                idents.put("WIFI_ID", getMacAddress());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (useCache) {
            PlatformUtils.setStringPreference("android_identifiers", idents.toString());
            PlatformUtils.commitPreferences();
        }
        return idents;
    }

    /// Version of the app itself.  Not to be confused with the SDK or data.  versionName in the manifest
    public String getSoftwareVersion()
    {
        // Returns an empty string if the package lookup fails.
        String s = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) { }

        return s;
    }

    /**
     * The key includes the version name, so each app version counts its runs from zero.
     */
    public int getRunNumberThisVersion() {
        return appprefs.getInt("runnumber-" + getSoftwareVersion(), 0);
    }

    private String getSerial() {
        String serialId = null;
        // getOSVersion is the SDK level as a string; the serial is read only from level 9 up.
        if (Integer.parseInt(getOSVersion()) >= 9) {
            HardwareSerial hardwareSerial = new HardwareSerial();
            serialId = hardwareSerial.getSerial();
            // Build.UNKNOWN is treated as no serial.
            if (serialId.equals(Build.UNKNOWN)) {
                serialId = null;
            }
        }
        if (serialId == null) {
            Log.d(LOGTAG, "android.os.Build.SERIAL not available, skipping");
        }
        return serialId;
    }

    private String getIMEI()
    {
        String imeiId;
        // Without phone-state access, the cached identifier counts as the IMEI only if its stored
        // type is IMEI_ID; otherwise null is returned.
        if (!PlatformUtils.canGetPhoneState())
        {
            imeiId = PlatformUtils.getStringPreference("identifier");
            String itype = PlatformUtils.getStringPreference("identifier_type");
            if (itype.isEmpty() || DeviceIdentifierType.valueOf(itype) != DeviceIdentifierType.IMEI_ID)
            {
                imeiId = null;
            }
            return imeiId;
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                imeiId = null;
            } else {
                imeiId = telephonyManager.getDeviceId();
                List<String> invalidIMEIs = Arrays.asList("000000000000000", "0", "unknown", "358673013795895", "012345678912345", "352005048247251", "356591000000222", "88508850885050", "123456789013579", "004999010640000", "null");
                // Null, empty, listed and non-ASCII values are all rejected so that a later source
                // in the chain is used instead.
                if(imeiId == null || imeiId.length() == 0 || (invalidIMEIs.contains(imeiId)) || !Charset.forName("US-ASCII").newEncoder().canEncode(imeiId)) {
                    Log.d(LOGTAG, "invalid IMEI detected, skipping");
                    imeiId = null;
                }
            }
        } catch(SecurityException e) {
            Log.d(LOGTAG,"Unable to read IMEI: no permissions");
            imeiId = null;
        }
        return imeiId;
    }

    public String getNetworkInfo() {
        String info = "";
        ConnectivityManager connecMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = connecMgr.getActiveNetworkInfo();
        if (netinfo == null) {
            info = "";
        } else {
            // The tables are indexed by the raw type and subtype codes, and anything out of range
            // becomes "?".
            int type = netinfo.getType(), subtype = netinfo.getSubtype();
            String subName, typeName = "?";
            if (networkTypeStrings.length > type && type >= 0)
                typeName = networkTypeStrings[type];

            subName = "?";
            if (networkSubtypeStrings.length > subtype && subtype >= 0)
                subName = networkSubtypeStrings[subtype];

            info = typeName;
            // The subtype is appended only when it is known, so type 0 with subtype 13 gives
            // "mobile, LTE" and type 1 with subtype 0 gives just "Wi-Fi".
            if (!subName.equals("?"))
                info = info + ", " + subName;
        }
        return info;
    }

    public int getNetworkLinkMbps() {
        /* Return the link speed of Wi-Fi in Mbps, or -1 if the device is not connected by Wi-Fi or any other question. */
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            // Only Wi-Fi connections report a speed.
            if (netinfo == null || netinfo.getType() != ConnectivityManager.TYPE_WIFI)
                return -1;

            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            List<ScanResult> results = wm.getScanResults();
            if (wi == null)
                return -1;
            int link = wi.getLinkSpeed();  // measured in Mbps
            String bssid = wi.getBSSID();
            if (results == null)
                return -1;

            // The link speed is returned only when the connected BSSID also appears in the latest
            // scan results; if it does not, the result is -1.
            ListIterator<ScanResult> it = results.listIterator();
            while (it.hasNext()) {
                ScanResult sr = it.next();
                if (sr.BSSID.equals(bssid)) {
                    Log.i(LOGTAG, "Wi-Fi link  " + bssid + "  " + sr.SSID + "  " + link + " Mbps  " + sr.level + " dBm");
                    return link;
                }
            }
        } catch (Exception e) {
            return -1;
        }

        return -1;
    }

    private final static String ABC123 = "1234567890abcdefghijklmnopqrstuvw";
    private final static String TINY_RANDOM_ID_FILE = ".tinyid";

    /**
     * A saved ID from the file is reused, so a new one is generated only when the file is missing
     * or empty.
     */
    private String getRandomId() {
        // Check for a saved id on external storage
        String randomID = readRandomID();
        if (randomID == null) {
            // Generate and save a new random id
            StringBuffer buff = new StringBuffer();
            for (int i = 0; i < 32; ++i) {
                // choose a random character from the list of characters
                int randomC = (int) (Math.random() * 100.0);
                int ch = randomC % 30;
                buff.append(ABC123.charAt(ch));
            }
            randomID = buff.toString().toLowerCase();
            // Saving makes the same ID come back from readRandomID on later calls.
            saveRandomID(randomID);
        }
        return randomID;
    }

    private String getAndroidId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null, empty and one specific listed value are rejected so the chain moves on to the
        // serial.
        if(androidId == null || androidId.length() == 0 || androidId.equals("9774d56d682e549c")) {
            Log.d(LOGTAG, "invalid ANDROID_ID detected, skipping");
            androidId = null;
        }
        return androidId;
    }

    /**
     * The file sits at the root of external storage and is shared by saveRandomID and
     * readRandomID.
     */
    public static String getRandomIdPath() { return Environment.getExternalStorageDirectory() + "/" + TINY_RANDOM_ID_FILE; }

    private void saveRandomID(String randomID) {
        // Create file; the output stream is closed on every path
        try (BufferedWriter out = new BufferedWriter(new FileWriter(getRandomIdPath()))) {
            out.write(randomID);
        } catch (IOException e) {
            PlatformUtils.logException(e);
        }
    }

    private String readRandomID() {
        File f = new File(getRandomIdPath());
        BufferedReader in = null;
        String data = null;
        try {
            // Only the first line is read; a missing file leaves data null.
            if (f.exists()) {
                in = new BufferedReader(new FileReader(getRandomIdPath()));
                data = in.readLine();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            PlatformUtils.logException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    PlatformUtils.logException(e);
                }
            } else {
                Log.d(LOGTAG, "no TINY_RANDOM_ID found");
            }
        }
        return data;
    }

    public String getBoard() { return Build.BOARD; }
    public String getBrand() { return Build.BRAND; }
    public String getCpuAbi() { return Build.CPU_ABI; }
    public String getCpuAbi2() { return Build.CPU_ABI2; }
    public String getDevice() { return Build.DEVICE; }
    public String getDisplay() { return Build.DISPLAY; }
    public String getHardware() { return Build.HARDWARE; }
    public String getBuildId() { return Build.ID; }
    public String getManufacturer() { return Build.MANUFACTURER; }
    public String getModel() { return Build.MODEL; }
    public String getProduct() { return Build.PRODUCT; }


    public ContentResolver getContentResolver() { return context.getContentResolver(); }

    /**
     * A manufacturer of exactly "Amazon" wins. Otherwise the result depends on whether the package
     * com.amazon.venezia is installed.
     */
    public AndroidPlatformType getPlatformType() {
        if (getManufacturer().equals("Amazon"))
            return AndroidPlatformType.AMAZON_KINDLE;
        else
            return PlatformUtils.isInstalled("com.amazon.venezia") ? AndroidPlatformType.GOOGLE_WITH_AMAZON : AndroidPlatformType.GOOGLE;
    }

    /**
     * GOOGLE_WITH_AMAZON makes both this and hasGoogleBilling return true.
     */
    public boolean hasAmazonBilling() {
        AndroidPlatformType apt = getPlatformType();
        return apt == AndroidPlatformType.AMAZON_KINDLE || apt == AndroidPlatformType.GOOGLE_WITH_AMAZON;
    }

    public boolean hasGoogleBilling() {
        AndroidPlatformType apt = getPlatformType();
        return apt == AndroidPlatformType.GOOGLE_WITH_AMAZON || apt == AndroidPlatformType.GOOGLE;
    }

    /**
     * Any error, including a missing WifiManager, yields null.
     */
    public String getMacAddress() {
        try {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            return wi.getMacAddress();
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Both counters are read, incremented and written in one commit; for example, totals of 4 and
     * 1 become 5 and 2.
     */
    public void incrementRuns() {
        SharedPreferences.Editor e = appprefs.edit();
        int run = getRunNumber(), versionrun = getRunNumberThisVersion();
        ++run;
        ++versionrun;
        e.putInt("runnumber-all", run);
        e.putInt("runnumber-" + getSoftwareVersion(), versionrun);
        e.commit();
    }

    public int getRunNumber() {
        return appprefs.getInt("runnumber-all", 0);
    }

    // Data from the app

    public String getAppId() {
        return appId;
    }

    public String getInstallId() {
        return "01";
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The SDK level as a string, which getSerial parses as an integer.
     */
    public String getOSVersion() {
        return Build.VERSION.SDK;
    }

    /**
     * TimeZone.getOffset includes daylight saving at the current moment; for example, 19800000 ms
     * returns 19800.
     */
    public int getTimeZoneOffset() {
        // Get total seconds offset from GMT
        int ms = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return ms / 1000;
    }

    public String getIdType() {
        return idtype.name();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /* Datatype for the kind of device identifiers.  The names are
     * stored in preferences and looked up by name, don't modify them. */
    public enum DeviceIdentifierType {
        IMEI_ID, ANDROID_ID, SERIAL_ID, TINY_RANDOM_ID, WIFI_ID,
    }

    public enum AndroidPlatformType {
        GOOGLE, GOOGLE_WITH_AMAZON, AMAZON_KINDLE,
    }

    /* Device identifier of the type in use. */
    private DeviceIdentifierType idtype;



    /**
     * The position in this array matches the ConnectivityManager type code, with 0 as mobile and 1
     * as Wi-Fi.
     */
    static final String[] networkTypeStrings = {
            "mobile", "Wi-Fi", "MMS", "SUPL", "DUN", "high-priority", "WiMAX", "Bluetooth", "dummy", "Ethernet",
    };

    /**
     * The position in this array matches the TelephonyManager network-type code, with 13 as LTE.
     */
    static final String[] networkSubtypeStrings = {
            "?", "GPRS", "EDGE", "UMTS", "CDMA", "1xEV-DO(0)", "1xEV-DO(A)", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "1xEV-DO(B)", "LTE", "eHRPD", "HSPA+",
    };


    private class HardwareSerial {
        public String getSerial() {
            return Build.SERIAL;
        }
    }

    /**
     * Tries the SIM country code first, then the network country for non-CDMA phones, then the
     * default locale's country, accepting only two-letter codes. Locale.US keeps the uppercasing
     * independent of the device language.
     */
    public String getUserCountry() {
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {  // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {  // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {  // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        Log.d(LOGTAG, "Unable to retrieve network country; falling back to locale");
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }
}

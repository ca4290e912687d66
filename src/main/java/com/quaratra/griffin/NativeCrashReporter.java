/*
 * Reports errors and native crashes to Sentry. init picks a DSN, either a stored preference or one
 * built from the constants, then initialises Sentry and marks PlatformUtils ready. After that it
 * reports any TOMBSTONE file found in storage, so the tombstone is always handled after Sentry is
 * set up. Each message first passes through PlatformUtils.createSentryMessage, which returns JSON
 * with tags and extra, or an empty string to drop the message; logPassed turns that JSON into a
 * Sentry event. Once handled, the tombstone file is deleted, whether it was sent or dropped.
 */
package com.quaratra.griffin;

import android.content.Context;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCrashReporter {
    private static final String TAG = "NativeCrashReporter";

    private static final String DSN_NAME = "YOUR_SENTRY_PUBLIC_KEY";
    private static final String DSN_PW = "YOUR_SENTRY_SECRET_KEY";
    private static final String DSN_ID = "YOUR_SENTRY_PROJECT_ID";

    private static final String CDSN_NAME = "YOUR_SENTRY_CONTENT_PUBLIC_KEY";
    private static final String CDSN_PW = "YOUR_SENTRY_CONTENT_SECRET_KEY";
    private static final String CDSN_ID = "YOUR_SENTRY_CONTENT_PROJECT_ID";

    /**
     * Places the key and secret in the URL's user-info part and the project id as its path.
     * isContentDsn selects the second set of constants.
     */
    private static final String buildDsnUrl(boolean isDebug, boolean isContentDsn) {
        String dsn_name, dsn_pw, dsn_id;
        if (isContentDsn) {
            dsn_name = CDSN_NAME;
            dsn_pw = CDSN_PW;
            dsn_id = CDSN_ID;
        } else {
            dsn_name = DSN_NAME;
            dsn_pw = DSN_PW;
            dsn_id = DSN_ID;
        }

        StringBuilder builder = new StringBuilder("https://");
        builder.append(dsn_name)
                .append(":")
                .append(dsn_pw)
                .append("@sentry.io/")
                .append(dsn_id);

        return builder.toString();
    }

    /**
     * The preference key depends on debug mode and the content flag; for example, a release build
     * asking for the main DSN reads sentryDSN. An empty stored value falls back to the URL built
     * from the constants.
     */
    private static final String getDsn(boolean isContentDsn) {
        boolean isDebug = PlatformUtils.isDebugMode;

        String storedDsn = null;
        if (isDebug) {
            if (isContentDsn) {
                storedDsn = "sentryContentDebugDSN";
            } else {
                storedDsn = "sentryDebugDSN";
            }
        } else {
            if (isContentDsn) {
                storedDsn = "sentryContentDSN";
            } else {
                storedDsn = "sentryDSN";
            }
        }

        String dsnUrl = PlatformUtils.getStringPreference(storedDsn);
        return dsnUrl.isEmpty() ? buildDsnUrl(isDebug, isContentDsn) : dsnUrl;
    }

    public static final void init() {
        Context ctx = PlatformUtils.getInitialActivity().getApplicationContext();

        String sentryDsn = getDsn(false);
        Sentry.init(sentryDsn, new AndroidSentryClientFactory(ctx));

        // Set before processTombstone, which itself calls createSentryMessage.
        PlatformUtils.setReadyToSendSentryMessages();

        processTombstone();
    }

    private static final void processTombstone() {
        File tombstoneFile = new File(PlatformUtils.getStorageDir() + "/TOMBSTONE");
        if (!tombstoneFile.exists()) {
            return;
        }

        Log.e(TAG, "Found tombstone log");

        // When reading fails, readTombstone returns error text instead of null, and that text is
        // reported like a tombstone. Only an empty file gives length 0.
        String tombstoneContents = readTombstone(tombstoneFile.getAbsolutePath());
        if (tombstoneContents.length() == 0) {
            Sentry.capture("Tombstone existed, but failed to read it");
            tombstoneFile.delete();
            return; // there is no need to send tombstone to sentry then
        }

        // The culprit is the second line, with the hash appended when some line starts with "hash:
        // ". Example: lines "A", "B", "hash: 7f" give hash "7f" and culprit "B -- 7f". A one-line
        // file keeps the tag name as culprit.
        String[] lines = tombstoneContents.split("\\n");
        String culprit = TAG;
        if (lines.length > 1) {
            culprit = lines[1];
        }
        String hash = "";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("hash: ")) {
                hash = line.substring("hash: ".length());
                culprit += " -- " + hash;
                break;
            }
        }

        // An empty message means the crash is above the threshold and is not reported
        String parsedSentryMessage = "TOMBSTONE: " + tombstoneContents;
        String createMessage = PlatformUtils.createSentryMessage(parsedSentryMessage);
        // The file is deleted even when dropped, so it is not checked again on the next start.
        if (createMessage.isEmpty()) {
            Log.e(TAG, "Above threshold, not sending");
            tombstoneFile.delete();
            return; // there is no need to send tombstone to sentry then
        }

        Log.e(TAG, "Sending out");
        try {
            // hash and culprit overwrite any tags with the same names. A missing tags object
            // throws JSONException, so nothing is sent, but the file is still deleted below.
            JSONObject jObjectData = new JSONObject(createMessage);
            JSONObject fields = jObjectData.getJSONObject("tags");
            fields.put("hash", hash);
            fields.put("culprit", culprit);
            jObjectData.put("tags", fields);

            // Sent as an error event with no exception, so its tags come from this JSON.
            logPassed(parsedSentryMessage, jObjectData.toString(), false, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Deleted after sending so the same crash is not reported again on the next start.
        tombstoneFile.delete();
    }

    /**
     * Error path: if createSentryMessage keeps the message, the exception itself is what gets
     * captured.
     */
    public static final void log(String message, Exception e) {
        boolean isCLogMessage = false;

        tryToLog(message, isCLogMessage, e);
    }

    public static final void log(String message, boolean isCLogMessage) {
        tryToLog(message, isCLogMessage, null);
    }

    /**
     * Synchronized so concurrent callers build and send their messages one at a time. An empty
     * createSentryMessage result drops the message.
     */
    public static final synchronized void tryToLog(String message, boolean isCLogMessage, Exception e) {
        String createMessage = PlatformUtils.createSentryMessage(message);
        if (createMessage.isEmpty()) {
            return;
        }
        
        logPassed(message, createMessage, isCLogMessage, e);
    }

    public static final void logPassed(String message, String json, boolean isCLogMessage) {
        logPassed(message, json, isCLogMessage, null);
    }

    /**
     * Only non-CLog messages reach Sentry; CLog messages are just written to logcat. When an
     * exception is given, only the exception is captured, and message and json go unused.
     * Otherwise tags and then extra are copied from json as strings. If parsing fails partway, the
     * values copied so far are kept, and the event is still sent at ERROR level with the message.
     */
    public static final void logPassed(String message, String json, boolean isCLogMessage, Exception e) {
        Log.d(TAG, "Sending " + (isCLogMessage ? "CLog" : "Error") + " message to Sentry: " + message);

        if (!isCLogMessage) {
            if (e != null) {
                Sentry.capture(e);

            } else {
                EventBuilder eventBuilder = new EventBuilder();

                if (isCLogMessage) {
                    eventBuilder.withLevel(Event.Level.WARNING);
                } else {
                    eventBuilder.withLevel(Event.Level.ERROR);
                }
                try {

                    JSONObject jObjectData = new JSONObject(json);
                    JSONObject field = jObjectData.getJSONObject("tags");

                    Iterator<String> itr = field.keys();

                    while (itr.hasNext()) {
                        String key = itr.next();
                        String value = field.getString(key);
                        eventBuilder.withTag(key, value);
                    }
                    JSONObject extra = jObjectData.getJSONObject("extra");

                    Iterator<String> extraItr = extra.keys();

                    while (extraItr.hasNext()) {
                        String key = extraItr.next();
                        String value = extra.getString(key);
                        eventBuilder.withExtra(key, value);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                eventBuilder.withMessage(message);

                Sentry.capture(eventBuilder);
            }
        }
    }

    /**
     * Reads the whole file in 1024-char blocks, and the reader is closed even when a read fails.
     * Any exception, including a missing file, yields report text rather than null.
     */
    private static final String readTombstone(String tombstonePath) {
        String result = null;
        try {
            StringBuffer fileData = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(tombstonePath));
            try {
                char[] buf = new char[1024];
                int numRead = 0;
                while ((numRead = reader.read(buf)) != -1) {
                  String readData = String.valueOf(buf, 0, numRead);
                  fileData.append(readData);
                }
                result = fileData.toString();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            result = "~~~ Reporting error ~~~\nTombstone existed, but failed to read it\n" + e;
            Log.e(TAG, result);
        }
        return result;
    }
}

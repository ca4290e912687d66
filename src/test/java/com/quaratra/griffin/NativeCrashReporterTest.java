/*
 * Checks which of the native crash reporter's calls reach Sentry, by pointing the Sentry DSN
 * preference at a local GameServer and reading back the events it received. Before each test a
 * fresh server starts in a temporary folder, an activity is handed to PlatformUtils, and the DSN
 * is written and committed; after each test the server is stopped. sentryEvents keeps only the
 * server's store requests and parses their bodies, in arrival order. One test covers log calls;
 * the other covers a TOMBSTONE file in the storage directory, which is reported once and then
 * deleted.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashReporterTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private GameServer server;

    @Before
    public void pointSentryAtServer() throws IOException {
        server = new GameServer(folders.newFolder());
        PlatformUtils.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The "/1" path makes 1 the project id, so events arrive at /api/1/store/, the path
        // sentryEvents filters on. The async=false and buffer.enabled=false options make sending
        // synchronous and unbuffered, so events are already recorded when the test reads them. Key
        // user info is inserted after the scheme.
        PlatformUtils.setStringPreference("sentryDSN",
                server.url("/1?async=false&buffer.enabled=false").replace("http://", "http://public:secret@"));
        // Without the commit the DSN would stay pending, because PlatformUtilsTest shows that
        // uncommitted values can't be read back.
        PlatformUtils.commitPreferences();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<JSONObject> sentryEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (GameServer.Request request : server.requests()) {
            // Requests to any other path are skipped.
            if (request.path.equals("/api/1/store/")) {
                events.add(new JSONObject(request.body));
            }
        }
        return events;
    }

    @Test
    public void errorsReachSentryWithTagsAndExtras() throws Exception {
        NativeCrashReporter.init();
        NativeCrashReporter.tryToLog("Shop failed to open", false, null);
        NativeCrashReporter.log("CLog only", true);
        PlatformUtils.logException(new IOException("disk full"), "SaveGame");

        List<JSONObject> events = sentryEvents();
        // Two events, not three, because log with true is expected to send nothing to Sentry.
        assertEquals(2, events.size());
        JSONObject error = events.get(0);
        assertEquals("Shop failed to open", error.getString("message"));
        assertEquals("error", error.getString("level"));
        assertEquals("robolectric", error.getJSONObject("tags").getString("device"));
        assertEquals("1.0", error.getJSONObject("tags").getString("app_version"));
        assertTrue(error.getJSONObject("extra").has("message_number"));
        // With an exception only the exception is captured.
        assertTrue(events.get(1).toString().contains("disk full"));
        // Passes whether the exception event has no tags at all or has tags without a device
        // entry.
        assertFalse(events.get(1).has("tags") && events.get(1).getJSONObject("tags").has("device"));
    }

    @Test
    public void tombstoneIsReportedOnceAndDeleted() throws Exception {
        File tombstone = new File(PlatformUtils.getStorageDir(), "TOMBSTONE");
        // Creates the storage directory in case the app has not made it yet.
        tombstone.getParentFile().mkdirs();
        // The file holds a header, a pid line, a "hash:" line and a stack frame; the tags checked
        // below are built from the middle two lines.
        Files.write(tombstone.toPath(), "*** crash ***\npid: 123, name: game\nhash: 9f8e\n#00 pc 0001".getBytes(StandardCharsets.UTF_8));

        NativeCrashReporter.init();
        assertFalse(tombstone.exists());
        // The second init finds no file, so the single event below shows that a crash is reported
        // only once.
        NativeCrashReporter.init();

        List<JSONObject> events = sentryEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0).getString("message").startsWith("TOMBSTONE: *** crash ***"));
        JSONObject tags = events.get(0).getJSONObject("tags");
        assertEquals("9f8e", tags.getString("hash"));
        // The culprit joins the pid line and the hash value with " -- ".
        assertEquals("pid: 123, name: game -- 9f8e", tags.getString("culprit"));

        // An empty tombstone is still deleted, and it is reported with a fixed failure message as
        // the second event, at index 1.
        Files.write(tombstone.toPath(), new byte[0]);
        NativeCrashReporter.init();
        assertFalse(tombstone.exists());
        assertEquals("Tombstone existed, but failed to read it", sentryEvents().get(1).getString("message"));
    }
}

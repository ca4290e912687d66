/*
 * Tests GriffinHttpClient against a local GameServer that serves files from a temporary folder and
 * records every request. It covers the RPC post with its headers and its failure when the server
 * is gone, whole-file downloads, and the failures that leave no file behind. It also covers the
 * multipart form of etags. An etag kept beside a served file as name.etag is what the download is
 * checked against, and the check is skipped once the internal domain no longer matches.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.quaratra.griffin.GriffinHttpClient.EtagUtils;
import com.quaratra.griffin.GriffinHttpClient.FileLoader;
import com.quaratra.griffin.GriffinHttpClient.GetFileResult;
import com.quaratra.griffin.GriffinHttpClient.ServerApi;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GriffinHttpClientTest {
    /**
     * Fresh folders per test for what the server serves and where downloads land.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private GameServer server;
    private File served;
    private File downloads;

    @Before
    public void startServer() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformUtils.setActivity(activity);
        served = folders.newFolder("served");
        downloads = folders.newFolder("downloads");
        server = new GameServer(served);
        // 127.0.0.1 is internal, and its etags are checked.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("internal_domain", "127.0.0.1").putBoolean("validate_etags", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File serve(String name, byte[] data) throws IOException {
        return Files.write(new File(served, name).toPath(), data).toFile();
    }

    @Test
    public void rpcPostCarriesItsHeadersAndUnreachableServerIsApiException() throws Exception {
        try (Response response = ServerApi.sendPrebuiltRequest(server.url("/rpc"), "player=42&coins=10", "player.get,shop.list")) {
            assertEquals(200, response.code());
            // The server answers with the posted body, so the body round-trips.
            assertEquals("player=42&coins=10", response.body().string());
        }
        GameServer.Request posted = server.requests().get(0);
        assertEquals("POST", posted.method);
        // The comma-joined method list travels in the RPC header.
        assertEquals("player.get,shop.list", posted.headers.getFirst("RPC"));
        assertEquals(PlatformUtils.getUserAgent(), posted.headers.getFirst("User-Agent"));

        server.stop();
        try {
            // With the server stopped the connection fails, and the client wraps the IOException
            // in an ApiException with code -1.
            ServerApi.sendPrebuiltRequest(server.url("/rpc"), "player=42", "player.get").close();
            fail("no ApiException");
        } catch (ApiException e) {
            assertEquals(-1, e.getCode());
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void fileIsDownloadedWhole() throws Exception {
        byte[] data = "level data".getBytes(StandardCharsets.UTF_8);
        serve("level1.dat", data);
        File target = new File(downloads, "level1.dat");

        GetFileResult result = FileLoader.getFile(server.url("/level1.dat"), target.getPath());

        assertTrue(result.success);
        assertEquals(200, result.statusCode);
        assertNull(result.errorMessage);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // Nothing else is left in the downloads folder after a success.
        assertEquals(Arrays.asList("level1.dat"), Arrays.asList(downloads.list()));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        File target = new File(downloads, "out.dat");

        GetFileResult missing = FileLoader.getFile(server.url("/missing.dat"), target.getPath());
        assertFalse(missing.success);
        assertEquals(404, missing.statusCode);
        // A 404 is a failure with its status code but no error message.
        assertNull(missing.errorMessage);

        serve("empty.dat", new byte[0]);
        GetFileResult empty = FileLoader.getFile(server.url("/empty.dat"), target.getPath());
        // An empty body is refused, with -1 in place of a status code.
        assertEquals(-1, empty.statusCode);
        assertTrue(empty.errorMessage.startsWith("Downloaded empty file"));

        // An etag kept beside the file that does not match its data.
        serve("stale.dat", "new data".getBytes(StandardCharsets.UTF_8));
        serve("stale.dat.etag", "\"0123456789abcdef0123456789abcdef\"".getBytes(StandardCharsets.UTF_8));
        // The etag computed from the data differs from the served one, so the download is refused.
        GetFileResult stale = FileLoader.getFile(server.url("/stale.dat"), target.getPath());
        assertFalse(stale.success);
        assertEquals(-1, stale.statusCode);
        assertTrue(stale.errorMessage.startsWith("Downloaded file does not match source"));

        serve("short.dat.etag", "\"abc\"".getBytes(StandardCharsets.UTF_8));
        serve("short.dat", "data".getBytes(StandardCharsets.UTF_8));
        // A three-character etag fails inside the check, so the message comes from an exception
        // rather than from a mismatch.
        GetFileResult shortEtag = FileLoader.getFile(server.url("/short.dat"), target.getPath());
        assertEquals(-1, shortEtag.statusCode);
        assertTrue(shortEtag.errorMessage.startsWith("Exception: "));

        // None of the refused downloads leaves a file behind.
        assertEquals(0, downloads.list().length);

        // Off the internal domain the etag is not checked.
        PlatformUtils.setStringPreference("internal_domain", "game.test");
        PlatformUtils.commitPreferences();
        assertTrue(FileLoader.getFile(server.url("/stale.dat"), target.getPath()).success);
    }

    @Test
    public void multipartEtagIsMd5OfThe8MiBPartMd5s() throws Exception {
        // 8388608 bytes is 8 MiB, so 3 extra bytes make a second part: parts of 8388608 and 3
        // bytes.
        byte[] data = new byte[8388608 + 3];
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream partMd5s = new ByteArrayOutputStream();
        partMd5s.write(EtagUtils.MD5Digest(data, 0, 8388608));
        partMd5s.write(EtagUtils.MD5Digest(data, 8388608, 3));
        // Multipart etag: the MD5 of the concatenated part digests, then a dash and the part
        // count, 2, inside quotes.
        String multipart = "\"" + EtagUtils.MD5(partMd5s.toByteArray()) + "-2\"";

        // A dashed reference etag selects the multipart form; the count comes from the data's
        // size, so it is -2 despite the reference's -5.
        assertEquals(multipart, EtagUtils.etagForData(data, "\"00000000000000000000000000000000-5\""));
        // A reference without a dash gives the quoted MD5 of the whole data.
        assertEquals("\"" + EtagUtils.MD5(data) + "\"", EtagUtils.etagForData(data, "\"00000000000000000000000000000000\""));

        // A served multipart etag validates the download.
        serve("big.dat", data);
        serve("big.dat.etag", multipart.getBytes(StandardCharsets.UTF_8));
        // The server sends the stored multipart etag, and the download checks against it and
        // succeeds.
        assertTrue(FileLoader.getFile(server.url("/big.dat"), new File(downloads, "big.dat").getPath()).success);
    }
}

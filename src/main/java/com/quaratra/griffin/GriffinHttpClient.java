/*
 * Sends the program's HTTP traffic through one shared OkHttp client. ServerApi posts pre-encoded
 * form bodies with an RPC header, and FileLoader downloads a URL into a file on disk. Both reach
 * the client through getInstance, so they share its connection pool and timeouts. When checking is
 * enabled, FileLoader compares the body with the server's etag using EtagUtils, which rebuilds a
 * plain or multipart MD5 etag from the bytes. FileLoader writes through a temporary file that is
 * renamed into place and reports every outcome through GetFileResult rather than by throwing.
 */
package com.quaratra.griffin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GriffinHttpClient {
    /**
     * Created lazily by getInstance. The nested loaders always send through this instance, so a
     * client made with the public constructor is never the one they use.
     */
    private static GriffinHttpClient instance;
    private final OkHttpClient httpClient;

    private static final int CONNECTION_TIMEOUT = 60 * 1000; // 60 seconds
    /**
     * Used for read and write timeouts and also as how long idle pooled connections are kept
     * alive.
     */
    private static final int SOCKET_TIMEOUT = 60 * 1000; // 60 seconds
    /**
     * Passed to ConnectionPool, where OkHttp treats it as the maximum number of idle connections
     * kept, not as a cap on concurrent requests.
     */
    private static final int MAX_CONNECTIONS = 20;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 3;

    /**
     * Name of the boolean preference read by getFile. When it is true and the URL is internal,
     * downloads are checked against their etag.
     */
    private static final String VALIDATE_ETAG_TAG = "validate_etags";

    /**
     * Synchronized so that two concurrent first calls cannot create two clients.
     */
    public static synchronized GriffinHttpClient getInstance() {
        if (instance == null) {
            instance = new GriffinHttpClient();
        }
        return instance;
    }

    public GriffinHttpClient() {
        // retryOnConnectionFailure lets OkHttp retry a request after a connection-level failure
        // before reporting an error.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(MAX_CONNECTIONS, SOCKET_TIMEOUT, TimeUnit.MILLISECONDS))
                .readTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public static class ServerApi {
        /**
         * Posts encodedBody as form-urlencoded data, with methods in the RPC header. Any HTTP
         * status, including error codes, comes back as the Response, which the caller owns and
         * must close to free the connection. Only an I/O failure, such as a connect error or
         * timeout, becomes an ApiException with code -1.
         */
        public static Response sendPrebuiltRequest(String serverURL, String encodedBody, String methods)
                throws ApiException {
            try {
                Request request = new Request.Builder()
                        .url(serverURL)
                        .addHeader("RPC", methods)
                        .addHeader("User-Agent", PlatformUtils.getUserAgent())
                        .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), encodedBody))
                        .build();

                // execute blocks the calling thread until the response headers arrive or a timeout
                // fires, so this cannot run on Android's main thread.
                Response result = GriffinHttpClient.getInstance().httpClient.newCall(request).execute();
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("HTTP POST response ")
                          .append(result.code())
                          .append(" for ")
                          .append(serverURL)
                          .append("\n")
                          .append("Request: ")
                          .append(request);

                // Only 200 is logged at verbose level; every other code, including other 2xx
                // codes, goes to the error log.
                if (result.code() == 200) {
                    Log.v("ServerApi", logMessage.toString());
                } else {
                    Log.e("ServerApi", logMessage.toString());
                }
                return result;
            }
            catch (IOException e) {
                throw new ApiException(-1, "server error", e);
            }
        }

    }

    public static class EtagUtils{
        /**
         * Each byte is masked to 0..255 and 0x100 is or-ed in, so toHexString always yields three
         * digits; dropping the first leaves a zero-padded pair. Example: byte 0x0a becomes 0x10a,
         * which gives "10a" and then "0a".
         */
        private static String convertToHex(byte[] data) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                buf.append(Integer.toHexString(data[i] & 0xff | 0x100).substring(1, 3));
            }
            return buf.toString();
        }

        /**
         * Hashes only data[startPos, startPos+length), which lets etagForData hash one chunk in
         * place without copying it.
         */
        public static byte[] MD5Digest(byte[] data, int startPos, int length) throws NoSuchAlgorithmException, UnsupportedEncodingException { 
            MessageDigest md = MessageDigest.getInstance("MD5"); 
            md.update(data, startPos, length); 
            byte[] md5hash = md.digest(); 
            return md5hash; 
        }

        public static byte[] MD5Digest(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
            return MD5Digest(data, 0, data.length);
        }

        /**
         * Returns the 32-character lowercase hex form of the 16-byte digest.
         */
        public static String MD5(byte[] bytes) throws NoSuchAlgorithmException, UnsupportedEncodingException { 
            byte[] md5hash = MD5Digest(bytes);
            return convertToHex(md5hash); 
        }

        /**
         * Rebuilds the etag that a server would report for these bytes, choosing the plain or
         * multipart form from originalEtag. The etag is expected in quoted form, so index 33 is
         * the character right after the 32 hex digits; for a plain etag that index holds the
         * closing quote. An etag shorter than 34 characters throws
         * StringIndexOutOfBoundsException, which getFile's catch reports as a failure. The result
         * includes the quotes, so it can be compared directly with the header value.
         */
        public static String etagForData(byte[] bytes, String originalEtag) throws NoSuchAlgorithmException, IOException {
            // A '-' after the 32 hex digits marks a multipart etag: MD5 of the concatenated per-chunk MD5s
            if (originalEtag.charAt(33) == '-') {
                // Chunks are 8 MiB. Example: 20,971,520 bytes gives ceil(2.5) = 3 chunks of
                // 8,388,608, 8,388,608 and 4,194,304 bytes, and an etag ending in "-3".
                int chunkSize = 8388608;
                int numChunks = (int)Math.ceil((double)bytes.length / chunkSize);
                ByteArrayOutputStream md5Accum = new ByteArrayOutputStream();
                for(int i = 0; i < numChunks; i++) {
                    int curChunkLen = chunkSize;
                    // Only the last chunk can be shorter. When the length is an exact multiple of
                    // the chunk size, this still yields a full last chunk.
                    if (i == numChunks-1) {
                        curChunkLen = bytes.length - i * chunkSize;
                    }
                    byte[] buffer = MD5Digest(bytes, i*chunkSize, curChunkLen);
                    // The raw 16-byte digests are concatenated, not their hex text, before the
                    // outer MD5 is taken.
                    md5Accum.write(buffer);                    
                }

                String md5 = MD5(md5Accum.toByteArray());
                return "\"" + md5 + "-" + Integer.toString(numChunks) + "\"";
            } else {
                String md5 = MD5(bytes);
                return "\"" + md5 + "\"";
            }
        }
    }

    /**
     * Outcome of getFile. statusCode holds the HTTP code, or -1 for local failures: transport
     * error, empty body, etag problem, or a write or rename failure. errorMessage stays null for a
     * plain non-200 response.
     */
    public static class GetFileResult {
        public boolean success;
        public int statusCode;
        public String errorMessage;
    }

    public static class FileLoader {
        private static final String LOG_TAG = "FileLoader";
        private static final String TEMP_FILE_PREFIX = "griffin_";

        /**
         * Downloads url with GET and stores the body at filename only on a 200 response with a
         * non-empty body that passes any etag check. The method never throws, and the whole body
         * is held in memory before it is written.
         */
        public static GetFileResult getFile(String url, String filename) {
            GetFileResult result = new GetFileResult();

            StringBuilder source = new StringBuilder();
            // Prefix handed to logException so that logged failures name the URL.
            source.append("FileLoader.getFile(\"").append(url).append("\"):");

            Response response = null;
            File tempFile = null;
            FileOutputStream output = null;
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                try {
                    // A transport failure returns at once. The finally block still runs, but
                    // nothing has been opened yet.
                    response = GriffinHttpClient.getInstance().httpClient.newCall(request).execute();

                } catch(IOException e){
                    result.success = false;
                    result.statusCode = -1;
                    result.errorMessage = e.toString();
                    PlatformUtils.logException(e, source.toString());
                    return result;
                }

                result.statusCode = response.code();

                StringBuilder logMessage = new StringBuilder();
                logMessage.append("HTTP GET response ").append(result.statusCode)
                          .append(" for ").append(url);

                // Statuses below 400 are logged at verbose level, but only 200 leads to a write.
                if (result.statusCode >= 400) {
                    Log.e(LOG_TAG, logMessage.toString());
                } else {
                    Log.v(LOG_TAG, logMessage.toString());
                }

                if (result.statusCode == 200) {
                    // bytes() reads the entire body into memory and consumes it, so the body
                    // cannot be read a second time.
                    byte[] data = response.body().bytes();

                    // An empty 200 body counts as a failure and nothing is written, so any
                    // existing file at filename is left untouched.
                    if (data.length == 0) {
                        result.success = false;
                        result.statusCode = -1;
                        result.errorMessage = "Downloaded empty file: " + filename;
                        Log.e(LOG_TAG, "Downloaded empty file: " + filename);
                    } else {
                        // Checking is opt-in: both the preference and isInternalUrl must be true,
                        // otherwise the data is written unchecked.
                        boolean validate = (PlatformUtils.getBooleanPreference(VALIDATE_ETAG_TAG)
                                && PlatformUtils.isInternalUrl(url));

                        if (validate) {
                            // OkHttp looks headers up case-insensitively, so an ETag header also
                            // matches here.
                            String expectedEtag = response.headers().get("etag");
                            if (expectedEtag == null) {
                                result.success = false;
                                result.statusCode = -1;
                                result.errorMessage = "Downloaded file does not contain 'etag' header: " + filename;
                                Log.w(LOG_TAG, result.errorMessage);
                            } else {
                                String downloadedEtag = EtagUtils.etagForData(data, expectedEtag);
                                // Compared case-insensitively because the computed digest is
                                // lowercase hex while the server's etag may not be.
                                if (!expectedEtag.equalsIgnoreCase(downloadedEtag)) {
                                    result.success = false;
                                    result.errorMessage = "Downloaded file does not match source: " + filename;
                                    result.statusCode = -1;
                                    Log.w(LOG_TAG, result.errorMessage);
                                }
                            }
                        }

                        // A null errorMessage means no earlier check failed, since every failure
                        // branch above sets it.
                        if (result.errorMessage == null) {
                            /*
                             * Write to a temp file, then rename. This ensures that for a given path, the file either exists and
                             * is complete or it doesn't exist.
                             */
                            File destination = new File(filename);
                            // The temp file is created beside the destination, so renameTo only
                            // renames within one directory.
                            tempFile = File.createTempFile(TEMP_FILE_PREFIX, null, destination.getParentFile());
                            output = new FileOutputStream(tempFile);
                            output.write(data);
                            output.flush();
                            // Closed here so the data is complete on disk before the rename. The
                            // second close in finally on the same stream is harmless.
                            output.close();

                            // renameTo reports failure by returning false rather than throwing. On
                            // success the temp file has become the destination, so nothing is left
                            // to delete.
                            result.success = tempFile.renameTo(destination);

                            if (!result.success) {
                                /*
                                 * If the rename fails, delete our temp file and fail.
                                 */

                                result.statusCode = -1;
                                result.errorMessage = "Failed to move file " + filename;
                                if (!tempFile.delete()) {
                                    Log.e(LOG_TAG, "failed to cleanup temp file while handling rename failure: " + tempFile.getPath());
                                }
                            }
                        }
                    }
                } else {
                    result.success = false;
                }

            } catch (Exception e) {
                // Any other exception lands here, such as a write failure, a short etag, or a URL
                // that Request.Builder rejects. The temp file, if one was created, is removed so
                // that no partial file remains.
                result.statusCode = -1;
                result.errorMessage = "Exception: " + e.getLocalizedMessage();
                result.success = false;
                if (tempFile != null) {
                    tempFile.delete();
                }
            } finally {
                try {
                    // Closing the response releases its connection back to the shared pool.
                    if (response != null) {
                        response.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    PlatformUtils.logException(e, source.toString());
                }
            }
            return result;
        }
    }
}

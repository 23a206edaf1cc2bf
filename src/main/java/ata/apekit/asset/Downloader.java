/*
 * Opens HTTP connections through the OkHttpClient with a 15-second connect timeout and a 20-second
 * read timeout. load returns the response body stream together with the last-modified time in
 * seconds, or null for any status of 300 or above.
 */
package ata.apekit.asset;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class Downloader {

    static final String RESPONSE_SOURCE_ANDROID = "X-Android-Response-Source";
    static final String RESPONSE_SOURCE_OKHTTP = "OkHttp-Response-Source";
    static final String RESPONSE_LAST_MODIFIED = "Last-Modified";

    static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;
    static final int DEFAULT_READ_TIMEOUT = 20 * 1000;

    private final OkHttpClient client;

    public Downloader(OkHttpClient client) {
        this.client = client;
    }

    protected HttpURLConnection openConnection(Uri url) throws IOException {
        HttpURLConnection connection = client.open(new URL(url.toString()));
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    public Downloader.Response load(Uri uri) throws IOException {
        HttpURLConnection connection = openConnection(uri);
        // Lets the request use the HTTP response cache.
        connection.setUseCaches(true);

        int responseCode = connection.getResponseCode();
        // Redirects and errors are treated alike: the connection is closed and null is returned,
        // so UpdateRequest skips the update.
        if (responseCode >= 300) {
            connection.disconnect();
            return null;
        }

        String lastModifiedHeader = connection.getHeaderField(RESPONSE_LAST_MODIFIED);

        // The Last-Modified header is parsed with the Date(String) constructor; without it
        // getLastModified is used, which gives 0, the epoch, when the server sends no date.
        Date lastModifiedDate = lastModifiedHeader != null
                ? new Date(lastModifiedHeader) : new Date(connection.getLastModified());

        // Milliseconds divided by 1000d give seconds with a fraction, for example 1500 ms becomes
        // 1.5. The connection stays open, so the caller must read the stream.
        return new Downloader.Response(connection.getInputStream(), lastModifiedDate.getTime() / 1000d);
    }

    class Response {
        final InputStream stream;
        final double lastModified;

        public Response(InputStream stream, double lastModified) {
            this.stream = stream;
            this.lastModified = lastModified;
        }

        public InputStream getInputStream() {
            return stream;
        }
    }
}

/*
 * Holds the app's HTTP handling. call builds a POST from name/value pairs, chooses url-encoded or
 * multipart by whether any files are given, requires status 200 and unwraps the JSON envelope.
 * download streams a URL to a file. Both get the same timeouts from open, stream through copy and
 * disconnect in a finally, so each call owns its connection from start to finish. Nothing is
 * retried: every failure reaches the caller as an IOException or a JSONException.
 */
package ir.galverex.bazarkhodro.tasks;

import android.content.Context;
import android.support.v4.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import ir.galverex.bazarkhodro.R;

/**
 * The app's side of the server contract: every request is a POST of form fields to
 * {@code <server_url>api/<name>} (multipart/form-data when files go along), and the answer is
 * {@code {"result": ...}} with status 200; any other status is a failure.
 */
public final class ServerApi {
    /**
     * Used for URLEncoder, for turning text into request bytes, and for decoding the answer back
     * into text.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ServerApi() {
    }

    /** Sends the request and returns the answer's "result" (a JSONObject, JSONArray, number or boolean). */
    public static Object call(Context context, String name, List<Pair<String, String>> fields,
                              List<Pair<String, String>> files) throws IOException, JSONException {
        // No separator is added before "api/", so server_url must end with '/' for the path to be
        // well formed.
        HttpURLConnection connection = open(context.getString(R.string.server_url) + "api/" + name);
        try {
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream, which otherwise refuses to write a body.
            connection.setDoOutput(true);
            if (files == null || files.isEmpty()) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                StringBuilder body = new StringBuilder();
                for (Pair<String, String> field : fields) {
                    // A null value drops the field entirely instead of sending it empty, so
                    // callers can pass optional fields as null.
                    if (field.second == null) continue;
                    // Pairs are joined with '&' and both name and value are percent-encoded; for
                    // example, name "a b" with value "x&y" becomes a+b=x%26y.
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.first, CHARSET))
                            .append('=').append(URLEncoder.encode(field.second, CHARSET));
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(CHARSET));
                }
            } else {
                // The boundary must not occur inside any field or file content; the time stamp
                // makes that unlikely.
                String boundary = "formBoundary" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    for (Pair<String, String> field : fields) {
                        if (field.second == null) continue;
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.first
                                + "\"\r\n\r\n" + field.second + "\r\n").getBytes(CHARSET));
                    }
                    for (Pair<String, String> file : files) {
                        // file.second is a local path. The part's filename is the path's last
                        // segment, and the file's bytes are streamed unchanged.
                        File source = new File(file.second);
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.first
                                + "\"; filename=\"" + source.getName()
                                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
                        try (InputStream in = new FileInputStream(source)) {
                            copy(in, out);
                        }
                        out.write("\r\n".getBytes(CHARSET));
                    }
                    // The closing delimiter ends with two dashes; it marks the end of the
                    // multipart body.
                    out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
                }
            }
            // getResponseCode sends the request and waits for the answer. Any status other than
            // 200, including other 2xx codes, is raised as an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, answer);
            }
            // The whole answer is buffered and then decoded as UTF-8. get throws a JSONException
            // when there is no "result" key, so a 200 answer without one still fails.
            return new JSONObject(answer.toString(CHARSET)).get("result");
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads url into target (through a temporary file, so a broken download leaves no target). */
    public static void download(String url, File target) throws IOException {
        HttpURLConnection connection = open(url);
        // The .part file sits beside target, so the later rename stays within one folder.
        File part = new File(target.getPath() + ".part");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            File dir = target.getParentFile();
            // Missing parent folders are created on demand, for example an image source's cache
            // folder on its first download.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            // The file takes target's name only after a complete copy, so target never holds a
            // partial download. A failed rename is raised as an IOException.
            if (!part.renameTo(target)) {
                throw new IOException("can't write " + target);
            }
        } finally {
            // Always runs. After a successful rename the part file no longer exists and this does
            // nothing; after a failure it removes the partial download.
            part.delete();
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s between reads. A stall throws SocketTimeoutException, an
        // IOException, which callers treat like any other failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream and closes neither stream; callers close them
        // with try-with-resources.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}

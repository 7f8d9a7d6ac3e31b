/*
 * Sends analytics HTTP requests through one shared instance: get fetches a URL and returns its
 * status and body, while post sends a JSON body and returns only the status code. post turns off
 * automatic redirects. It uses isRedirectStatus and resolveRedirect to follow one redirect itself,
 * recursing with the redirected flag set. postChecked turns post's status into exceptions from
 * HttpExceptions, and closeQuietly releases the streams and connection of each post attempt.
 */
package analytics;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Simple http client. 
 */
public class HttpClient {
    /**
     * Result of get. statusCode stays 0 when the request fails before a response, and body stays
     * empty unless the status is 200.
     */
    public class HttpResponse {
        public int statusCode;
        public String body;

        HttpResponse(int statusCode, String body){
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * Closes each non-null stream and ignores IOException, so one failing close does not skip the
     * rest; the connection is disconnected last.
     */
    private void closeQuietly(ByteArrayOutputStream byteArrayOutputStream, OutputStream out, BufferedOutputStream bos, InputStream inputStream, HttpURLConnection conn) {
        if (byteArrayOutputStream != null) {
            try {
                byteArrayOutputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (bos != null) {
            try {
                bos.close();
            } catch (IOException ignored) {
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that happen once even across threads.
     */
    private static class HttpClientHolder {
        @SuppressLint("StaticFieldLeak")
        static final HttpClient instance = new HttpClient();
    }

    public static HttpClient getInstance() {
        return HttpClientHolder.instance;
    }

    /**
     * Returns the Location header made absolute, or null when there is no connection, no request
     * URL or no such header.
     */
    public static String resolveRedirect(HttpURLConnection connection, String requestUrl) throws MalformedURLException {
        if (connection != null && !TextUtils.isEmpty(requestUrl)) {
            String redirectUrl = connection.getHeaderField("Location");

            if (TextUtils.isEmpty(redirectUrl)) {
                // Second lookup with a lowercase header name.
                redirectUrl = connection.getHeaderField("location");
            }

            if (TextUtils.isEmpty(redirectUrl)) {
                return null;
            } else {
                // A relative target is resolved against the request URL: a request to /a/b with
                // Location c becomes /a/c on the same host. The scheme check is case-sensitive.
                if (!redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) {
                    redirectUrl = new URL(new URL(requestUrl), redirectUrl).toString();
                }

                return redirectUrl;
            }
        } else {
            return null;
        }
    }

    /**
     * True for 301, 302 and 307; 303 and 308 are not treated as redirects.
     */
    public static boolean isRedirectStatus(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == 307;
    }

    /**
     * Reads the stream to its end in 8192-byte chunks and returns one array, so the whole body is
     * held in memory.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        int count;
        while((count = inputStream.read(buffer, 0, 8192)) != -1) {
            outStream.write(buffer, 0, count);
        }

        outStream.flush();

        return outStream.toByteArray();
    }

    private String readString(InputStreamReader streamReader) throws IOException {
        BufferedReader rd = new BufferedReader(streamReader);
        StringBuilder sb = new StringBuilder();
        String line;

        // readLine drops line terminators and the lines are joined with no separator, so a body of
        // "a", newline, "b" comes back as "ab".
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }

        String data = sb.toString();
        // The full body is logged whenever debug output is on.
        Logger.info("QA.HttpClient", "slurpStreamReader data:" + data);
        return data;
    }

    public HttpResponse get(String requestUrl) {
        HttpResponse result = new HttpResponse(0, "");
        if (requestUrl != null && !TextUtils.isEmpty(requestUrl)) {
            HttpURLConnection con = null;
            InputStreamReader inputStreamReader = null;

            try {
                URL url = new URL(requestUrl);
                con = (HttpURLConnection)url.openConnection();
                if (con != null) {
                    con.setRequestProperty("x-user-token", "");
                    // The status is read before the stream. For error statuses getInputStream
                    // throws, so the catch is reached with statusCode already set and body still
                    // empty.
                    result.statusCode = con.getResponseCode();
                    // The reader uses the platform default charset.
                    inputStreamReader = new InputStreamReader(con.getInputStream());
                    Logger.info("QA.HttpClient", String.format("get data from %s response.code:%d", requestUrl, result.statusCode));
                    if (result.statusCode == HttpURLConnection.HTTP_OK) {
                        result.body = this.readString(inputStreamReader);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                Logger.printException(e);
            } finally {
                // Cleanup failures are ignored so the result is still returned.
                try {
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }

                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception ignored) {
                }

            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the final status code, or 0 for an empty URL or an SSL setup failure. Any
     * IOException reaches the caller after finally closes the connection. redirected is false on
     * the first call and true only on the single recursive call that follows a redirect.
     */
    public int post(String urlStr, JSONObject body,  boolean redirected) throws IOException {
        if (TextUtils.isEmpty(urlStr)) {
            return 0;
        }
        byte[] result = null;
        ByteArrayOutputStream outputStream = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        InputStream content = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Turned off so a 3xx response reaches the redirect check below rather than being
            // followed by the connection itself.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.addRequestProperty("User-Agent",SdkConfig.getInstance().getUserAgent());
            urlConnection.addRequestProperty("RunMode",SdkConfig.getInstance().getRunMode());
            // Header values come from SdkConfig and are read again on each call, including the
            // redirected one.
            urlConnection.setRequestProperty("Cookie", SdkConfig.getInstance().getUrlParam(false));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("X-UB-APIKEY", "");

            // Serialised with the platform default charset; Content-Length is taken from these
            // same bytes.
            byte[] bodyBytes = body.toString().getBytes();
            urlConnection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            int responseCode;
            // https connections get a socket factory from a new SSLContext. init(null, null, ...)
            // selects the default key and trust managers.
            if (urlStr.startsWith("https")){
                HttpsURLConnection connection = (HttpsURLConnection)urlConnection;
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                connection.setSSLSocketFactory(sc.getSocketFactory());
                out = connection.getOutputStream();

                out.write(bodyBytes);
                out.flush();
            }else{
                out = urlConnection.getOutputStream();

                out.write(body.toString().getBytes());
                out.flush();
            }

            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            responseCode = urlConnection.getResponseCode();

            Logger.info("QA.HttpClient","responseCode: " + responseCode);
            // Assigned only inside the condition below, when the first two tests fail and
            // resolveRedirect returns a non-empty value. Java's definite-assignment rules accept
            // its use after the block, because reaching that code requires this assignment.
            String redirectUrl;
            // A redirect is followed once; without a usable target the response itself is read.
            if (redirected || !isRedirectStatus(responseCode) || TextUtils.isEmpty(redirectUrl = resolveRedirect(urlConnection, urlStr))){


                try {
                    content = urlConnection.getInputStream();
                } catch (FileNotFoundException e) {
                    content = urlConnection.getErrorStream();
                }
                // An error answer without a body has no error stream.
                if (content == null) {
                    content = new ByteArrayInputStream(new byte[0]);
                }

                // The body is decoded as UTF-8 only for logging; the caller receives just the
                // status.
                result = readBytes(content);
                content.close();
                // Nulled so finally does not close it again.
                content = null;


                String res = new String(result, "UTF-8");

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Logger.info("QA.HttpClient",
                            String.format(" post data succeed: \n%s", res));
                } else {
                    Logger.info("QA.HttpClient",
                            String.format(Locale.CHINA, "post data failed, response code: %d \n content: %s", responseCode, res));

                }

                return responseCode;
            }

            // The first connection is released before recursing; content is null here, so only the
            // output and the connection are closed.
            closeQuietly(outputStream, out, bos, null, urlConnection);
            // Example: a 302 with a Location header reaches this line once. If the new URL also
            // answers 302, redirected is true, so that body is read and 302 is returned.
            return post(redirectUrl, body, true);

        } catch (IOException e) {
            // Rethrown unchanged so postChecked can wrap it.
            throw e;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outputStream, out, bos, content, urlConnection);
        }

        // Reached only after an SSL setup exception has been printed.
        return 0;

    }


    /**
     * Succeeds only for a status from 200 to 299. A 0 from an empty URL or an SSL setup failure,
     * and any 3xx left unfollowed, also throw FailureResponseException. An IOException is wrapped
     * in WrappedIoException.
     */
    public void postChecked(JSONObject body, String url) throws HttpExceptions.WrappedIoException, HttpExceptions.FailureResponseException {
        try {
            int responseCode = post(url,body, false);
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                // The exception types are inner classes, so an HttpExceptions instance is needed
                // to create them.
                throw HttpExceptions.getInstance().new FailureResponseException(String.format("failure response: '%d'", responseCode));
            }
        } catch (IOException e) {
            throw HttpExceptions.getInstance().new WrappedIoException(e);
        }
    }


}

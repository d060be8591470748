/*
 * Performs blocking HTTP requests through HttpURLConnection after checking connectivity, returning
 * either the raw response stream or the body read into a string. One shared instance serves all
 * callers, and getInstance stores the application context in a static field that every method
 * reads, so getInstance must run before any request. Each request method throws before connecting
 * when isOnline reports no network. The string-returning methods read the body line by line and
 * join lines without separators.
 */
package fr.zenrevan.chorus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.zenrevan.chorus.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

import timber.log.Timber;

public class HTTPHelper {

    /**
     * Overwritten with the application context on every getInstance call; null until the first
     * one.
     */
    static Context context;
    private static HTTPHelper instance = new HTTPHelper();
    private ConnectivityManager connectivityManager;
    private NetworkInfo wifiInfo, mobileInfo;
    /**
     * Last known connectivity result, returned unchanged when a later check throws.
     */
    private boolean connected = false;

    public static HTTPHelper getInstance(Context cntxt) {
        context = cntxt.getApplicationContext();
        return instance;
    }

    public boolean isOnline() {
        try {
            // Without a prior getInstance the null context throws here, and the previous value of
            // connected is returned, false at first.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts as online only when an active network exists and is both available and
            // connected.
            connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
            return connected;
        } catch (Exception e) {
            Timber.w(e, "CheckConnectivity Exception");
        }
        return connected;
    }

    public InputStream getInputstreamFromUrlMethodGET(String url_p) throws Exception {
        if (!isOnline()) {
            throw new Exception("Not connected to internet");
        }

        URL url = new URL(url_p);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET"); //Send GET Request
        // Connect and read timeouts are 15 seconds each; the other request methods set none.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setDoInput(true);


        //Add header for KLEAPP usage
        //Provide OS + version + Mall to connect to webserver
        conn.setRequestProperty("X-KLEAPP-OS", "android");
        // The version code comes from the installed package and falls back to 0 when it cannot be
        // read, so the header is sent either way.
        long versionCode = 0;
        try {
            versionCode  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (Exception e) {
            Timber.e("Error getting versionCode", e);
            versionCode = 0;
        }

        conn.setRequestProperty("X-KLEAPP-VERSION", String.valueOf(versionCode));
        conn.setRequestProperty("X-KLEAPP-MALL", String.valueOf(Config.CENTER_ID));

        conn.connect();

        // The stream is handed back unread and must be closed by the caller; a 4xx or 5xx status
        // makes getInputStream throw IOException instead.
        return conn.getInputStream();
    }

    public String getDataFromUrlMethodGET(String url_p) throws Exception {
        if (!isOnline()) {
            throw new Exception("Not connected to internet");
        }

        String response = null;
        URL url = new URL(url_p);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Sends no custom headers; an error status throws IOException from getInputStream rather
        // than returning the error body.
        conn.connect(); //Send GET Request

        InputStream responseHandler;

        responseHandler = conn.getInputStream();


        if (responseHandler != null) {
            StringBuilder str_responseBuilder = new StringBuilder();
            try {
                // readLine strips line terminators, so a body "a\nb" comes back as "ab"; the
                // reader uses the platform default charset.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(responseHandler));// try to read the reposne
                // Read complete
                for (String line; (line = reader.readLine()) != null; ) {
                    str_responseBuilder.append(line);
                }
                // Close the reader;
                reader.close();

            } finally {
                responseHandler.close();
            }
            response = str_responseBuilder.toString();
        }

        return (response);
    }

    /* Sends body_p (if not null) with POST method
    * and returns the response body, or the error body if the status is not 200/201 */
    public String getDataFromUrlMethodPOST_RAW(String url_p, byte[] body_p) throws Exception {
        if (!isOnline()) {
            throw new Exception("Not connected to internet");
        }

        String response = null;
        URL url = new URL(url_p);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);

        InputStream responseHandler;

        // With a null body no output is enabled and the request goes out without content.
        if (body_p != null) {
            conn.setDoOutput(true);
        }
        if (body_p != null) {
            conn.getOutputStream().write(body_p);
        }

        // getResponseCode sends the request if it is not yet sent and must come before the stream
        // is chosen: statuses 200 and 201 read the normal body, any other status reads the error
        // body.
        int data = conn.getResponseCode();

        //check if status is ok before getting stream
        if (data == HttpURLConnection.HTTP_OK || data == HttpURLConnection.HTTP_CREATED) { //200 OK and 201 (object created)
            responseHandler = conn.getInputStream();
        } else {
            responseHandler = conn.getErrorStream();
        }


        // getErrorStream can return null when the server sent no body, and the method then returns
        // null.
        if (responseHandler != null) {
            StringBuilder str_responseBuilder = new StringBuilder();
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(responseHandler));// try to read the reposne
                // Read complete
                for (String line; (line = reader.readLine()) != null; ) {
                    str_responseBuilder.append(line);
                }
                // Close the reader;
                reader.close();

            } finally {
                responseHandler.close();
            }
            response = str_responseBuilder.toString();
        }

        return (response);
    }

    /* Sends body_p (if not null) with PUT method
    * and returns the response body, or the error body if the status is not 200/201 */
    public String getDataFromUrlMethodPUT_RAW(String url_p, byte[] body_p) throws Exception {
        if (!isOnline()) {
            throw new Exception("Not connected to internet");
        }

        String response = null;
        URL url = new URL(url_p);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoInput(true);

        InputStream responseHandler;

        if (body_p != null) {
            conn.setDoOutput(true);
        }
        if (body_p != null) {
            conn.getOutputStream().write(body_p);
        }

        // As in the POST variant, only 200 and 201 read the normal body, so a 404 returns the
        // error body text, or null if there is none.
        int data = conn.getResponseCode();

        //check if status is ok before getting stream
        if (data == HttpURLConnection.HTTP_OK || data == HttpURLConnection.HTTP_CREATED) { //200 OK and 201 (object created)
            responseHandler = conn.getInputStream();
        } else {
            responseHandler = conn.getErrorStream();
        }


        if (responseHandler != null) {
            StringBuilder str_responseBuilder = new StringBuilder();
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(responseHandler));// try to read the reposne
                // Read complete
                for (String line; (line = reader.readLine()) != null; ) {
                    str_responseBuilder.append(line);
                }
                // Close the reader;
                reader.close();

            } finally {
                responseHandler.close();
            }
            response = str_responseBuilder.toString();
        }

        return (response);
    }

    public String getDataFromUrlMethodPUT_RAW2(String url, JSONArray body_p) throws Exception {
        if (!isOnline()) {
            throw new Exception("Not connected to internet");
        }

        URL Url = new URL(url);

        try {
            HttpURLConnection httpConn = (HttpURLConnection) Url.openConnection();
            httpConn.setDoOutput(true);

            httpConn.setRequestMethod("PUT");
            // The array is sent as its JSON text, with JSON content-type and accept headers.
            httpConn.addRequestProperty("Content-Type", "application/json");
            httpConn.setRequestProperty("Accept", "application/json");

            OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());
            wr.write(body_p.toString());
            wr.close();

            // Opening the input stream forces the request out and turns error statuses into
            // IOException, which the catch below prints; the response body itself is not read.
            httpConn.getInputStream();

            httpConn.disconnect();

            // Both exits return null; only an offline state or a malformed URL, raised before the
            // try, reaches the caller as an exception, and a null body_p is caught like any other
            // failure.
            return null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

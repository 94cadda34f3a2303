/*
 * Calls a remote places service over HTTP and hands results back through callbacks. Each public
 * method builds a JSONObject of parameters and passes it, with an endpoint path, to connect, which
 * picks a thread and calls doConnect. doConnect adds the locale, turns the parameters into a query
 * string for GET or a JSON body for POST and PUT, signs the request, reads the response (gzipped
 * or not) and posts the status, message and body back through a Handler. The public methods then
 * parse the body with Gson into Session, Search or Place objects. The session field is shared:
 * login fills it, and from then on its token keys the signature and its id goes in a header.
 */
package mx.gob.dalviria.qrobus.places;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mx.gob.dalviria.qrobus.R;
import mx.gob.dalviria.qrobus.data.Configuration;
import mx.gob.dalviria.qrobus.data.User;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Connector {

    /**
     * Internal callback from doConnect to each public method; responseBody stays null unless a
     * body was read, and status is either an HTTP code or STATUS_NO_INTERNET.
     */
    private interface ConnectInterface {
        void onFinish(int status, String statusMessage, String responseBody);
    }

    /**
     * Set by each connect call from the caller's thread and read in that call to choose between
     * running on a new thread and running inline.
     */
    private boolean isMainThread;
    /**
     * Null until login parses a session; isAvailable and login reset it to null before sending, so
     * their requests are signed with TOKEN_ACCESS instead of a session token.
     */
    private Session session;
    /**
     * Used to read the user through Configuration and to load the fallback error message in
     * doConnect.
     */
    private Context context;
    /**
     * Milliseconds applied to both connect and read timeouts; the constructor sets it to TIMEOUT.
     */
    private int timeout;
    /**
     * HMAC key used to sign requests whenever session is null.
     */
    public static final String TOKEN_ACCESS = "YOUR_ACCESS_TOKEN";
    public static final int STATUS_APP_ERROR = 699;
    /**
     * doConnect returns this for any exception during building, signing, sending or reading, not
     * only for a missing network.
     */
    public static final int STATUS_NO_INTERNET = -5000;
    public static final int STATUS_OK = 200;
    public static final int STATUS_NOT_MODIFIED = 304;
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_GET = "GET";
    private static final String METHOD_DELETE = "DELETE";
    private static final int TIMEOUT = 10000;
    /**
     * Base URL taken from the system property qrobus.url.places, or the default; endpoint names
     * are appended directly, so it needs a trailing slash.
     */
    public static final String URL = System.getProperty("qrobus.url.places", "https://service.example/api/");

    public Connector(Context context) {
        this.context = context;
        this.timeout = TIMEOUT;
    }

    public interface ResponseNoDataInterface {
        void onResponse(int status, String statusMessage);
    }

    /**
     * Sends userId and platform to Available/ and reports only status and message, dropping the
     * body. If reading the user or building parameters throws, the exception is printed and the
     * callback is never called.
     */
    public void isAvailable(final ResponseNoDataInterface responseInterface) {
        try {
            session = null;
            final User user = new Configuration(context).getUser();
            JSONObject parameters = new JSONObject();
                parameters.put("userId", user.getId());
                parameters.put("platform", "android");
            connect(URL + "Available/", METHOD_GET, null, parameters, (status, statusMessage, responseBody) -> {
                responseInterface.onResponse(status, statusMessage);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface ResponseLoginInterface {
        void onResponse(int status, String statusMessage, Session session);
    }

    /**
     * Posts userId as a JSON body to Session/. On 200 the body becomes the new session; on any
     * other status or a parse error the callback receives null, because session was cleared before
     * the request.
     */
    public void login(final ResponseLoginInterface responseInterface) {
        try {
            session = null;
            final User user = new Configuration(context).getUser();
            JSONObject parameters = new JSONObject();
                parameters.put("userId", user.getId());
            connect(URL + "Session/", METHOD_POST, null, parameters, (status, statusMessage, responseBody) -> {
                if (status == STATUS_OK) {
                    try {
                        // This assignment runs on the handler's thread, so later requests are
                        // signed with the session token only after this callback has run.
                        session = new Gson().fromJson(responseBody, Session.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, statusMessage, session);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface ResponseSearchInterface {
        void onResponse(int status, String statusMessage, ArrayList<Search> results);
    }

    /**
     * Sends term, plus the locale that doConnect adds, as a GET query to Search/; results stay
     * null on any status other than 200 or on a parse error.
     */
    public void search(String term, final ResponseSearchInterface responseInterface) {
        try {
            JSONObject parameters = new JSONObject();
                parameters.put("term", term);
            connect(URL + "Search/", METHOD_GET, null, parameters, (status, statusMessage, responseBody) -> {
                ArrayList<Search> results = null;
                if (status == STATUS_OK) {
                    try {
                        // Arrays.asList is wrapped in a new ArrayList so the caller gets a
                        // resizable list of the parsed Search array.
                        results = new ArrayList<>(Arrays.asList(new Gson().fromJson(responseBody, Search[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, statusMessage, results);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface ResponsePlaceInterface {
        void onResponse(int status, String statusMessage, ArrayList<Place> places);
    }

    /**
     * Uses the same Place/ endpoint as the other place methods; only the query differs, here
     * carrying placeId.
     */
    public void getPlace(String placeId, final ResponsePlaceInterface responseInterface) {
        try {
            JSONObject parameters = new JSONObject();
                parameters.put("placeId", placeId);
            connect(URL + "Place/", METHOD_GET, null, parameters, (status, statusMessage, responseBody) -> {
                ArrayList<Place> places = null;
                if (status == STATUS_OK) {
                    try {
                        places = new ArrayList<>(Arrays.asList(new Gson().fromJson(responseBody, Place[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, statusMessage, places);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Coordinates go into the query as the text of the doubles, for example latitude 20.5 becomes
     * latitude=20.5.
     */
    public void getPlace(double latitude, double longitude, final ResponsePlaceInterface responseInterface) {
        try {
            JSONObject parameters = new JSONObject();
                parameters.put("latitude", latitude);
                parameters.put("longitude", longitude);
            connect(URL + "Place/", METHOD_GET, null, parameters, (status, statusMessage, responseBody) -> {
                ArrayList<Place> places = null;
                if (status == STATUS_OK) {
                    try {
                        places = new ArrayList<>(Arrays.asList(new Gson().fromJson(responseBody, Place[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, statusMessage, places);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Has no parameters of its own, so the query carries only the locale, for example
     * Place/?locale=es.
     */
    public void getPlaces(final ResponsePlaceInterface responseInterface) {
        try {
            connect(URL + "Place/", METHOD_GET, null, new JSONObject(), (status, statusMessage, responseBody) -> {
                ArrayList<Place> places = null;
                if (status == STATUS_OK) {
                    try {
                        places = new ArrayList<>(Arrays.asList(new Gson().fromJson(responseBody, Place[].class)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                responseInterface.onResponse(status, statusMessage, places);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void connect(final String serviceUrl, final String method, final String id, final JSONObject parameters, final ConnectInterface connectInterface) {
        // On the main thread the request runs on a new thread, since Android does not allow
        // network I/O there. On any other thread it runs synchronously. Either way the callback is
        // posted back through a Handler on the calling thread's Looper, or on the main Looper when
        // the calling thread has none.
        isMainThread = Looper.myLooper() == Looper.getMainLooper();
        Log.w(this.getClass().toString(), "isMainThread: " + isMainThread);
        // The Handler is built before any worker thread starts, so it binds to the caller's Looper
        // and not to the worker's.
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        if (isMainThread) {
            Thread thread = new Thread() {
                public void run() {
                    doConnect(serviceUrl, method, id, parameters, connectInterface, handler);
                }
            };
            thread.start();
        } else {
            doConnect(serviceUrl, method, id, parameters, connectInterface, handler);
        }
    }

    /**
     * Runs one request synchronously and, after its try block, posts one onFinish call to handler
     * carrying the status, message and body.
     */
    private void doConnect(final String serviceUrl, final String method, final String id, final JSONObject parameters, final ConnectInterface connectInterface, final Handler handler) {
        String url = "";
        String statusMessage = "";
        // Starts as STATUS_APP_ERROR and is replaced by the HTTP code, or by STATUS_NO_INTERNET in
        // the catch.
        int status = STATUS_APP_ERROR;
        String responseBody = null;
        HttpURLConnection urlConnection = null;
        String digest = null;
        try {
            // The locale is added to each request's parameters, so it lands in the query for GET
            // and in the JSON body for POST and PUT.
            parameters.put("locale", Locale.getDefault().getLanguage());
            // id becomes an extra path segment; every caller here passes null, so url is just
            // serviceUrl.
            url = (id != null) ? (serviceUrl + "/" + id) : serviceUrl;
            byte[] rawRequestData = null;
            if (parameters == null) {
                rawRequestData = "".getBytes("UTF-8");
            } else {
                // POST and PUT send the parameters as a JSON body; GET moves them into the query
                // and signs an empty body; any other method, such as DELETE, sends nothing.
                if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {
                    rawRequestData = parameters.toString().getBytes("UTF-8");
                } else if (method.equals(METHOD_GET)) {
                    rawRequestData = "".getBytes("UTF-8");
                    // Keys follow the JSONObject's iteration order; the first gets ?, later ones
                    // &, and values are URL-encoded, for example term "bus stop" and locale es
                    // give ?term=bus+stop&locale=es.
                    Iterator<String> keys = parameters.keys();
                    String get_str = "";
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (get_str.length() == 0) {
                            get_str = "?";
                        } else {
                            get_str += "&";
                        }

                        // An int[] value expands into repeated key[] pairs, for example ids {3, 7}
                        // become ids[]=3&ids[]=7.
                        if (parameters.get(key).getClass().isArray()) {
                            String sep = "";
                            for (int val : (int[])parameters.get(key)) {
                                get_str += sep;
                                get_str += key + "[]=" + URLEncoder.encode("" + val, "UTF-8");
                                sep = "&";
                            }
                        } else {
                            get_str += key + "=" + URLEncoder.encode(parameters.get(key).toString(), "UTF-8");
                        }
                    }

                    url += get_str;
                } else {
                    rawRequestData = "".getBytes("UTF-8");
                }
            }
            // Request time in whole seconds, from milliseconds divided by 1000; it is sent as the
            // request id and is also part of the signed message.
            long requestTs = Calendar.getInstance().getTime().getTime() / 1000;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The digest is taken over rawRequestData, the bytes written as the body, which are
            // empty for GET and DELETE.
            byte[] digestBytes = messageDigest.digest(rawRequestData);
            // Base64.DEFAULT output ends with a newline; trim removes it so the header value stays
            // on one line.
            digest = Base64.encodeToString(digestBytes, Base64.DEFAULT).trim(); // digest of the request
            // The signing key is the session token once login has succeeded, and TOKEN_ACCESS
            // otherwise.
            String key = session != null ? session.getToken() : TOKEN_ACCESS;
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // The digest and the seconds are joined with no separator, for example digest X at
            // time 1234 signs the string X1234.
            String signMessage = digest + requestTs; // the message to be signed
            String signature = Base64.encodeToString(sha256_HMAC.doFinal(signMessage.getBytes("UTF-8")), Base64.DEFAULT).trim();
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestMethod(method);
            // Output is enabled only for the methods that write a body.
            if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {
                urlConnection.setDoOutput(true);
            }
            urlConnection.setRequestProperty("x-rym-request-id", requestTs + "");
            urlConnection.setRequestProperty("x-rym-content-digest", digest);
            urlConnection.setRequestProperty("x-rym-signature", signature);
            // The session id header is sent only after login has stored a session.
            if (session != null) {
                urlConnection.setRequestProperty("x-rym-session", session.getId() + "");
            }
            // Compression is requested; any response whose Content-Encoding contains gzip is
            // unwrapped below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            if (method.equals(METHOD_POST) || method.equals(METHOD_PUT)) {
                // The body is written before getResponseCode, which completes the request and
                // reads the status.
                urlConnection.getOutputStream().write(rawRequestData);
                urlConnection.getOutputStream().close();
            }

            Log.w(this.getClass().toString(), "url: " + url + " rawRequestData: " + new String(rawRequestData, "UTF-8"));

            // Only 200 counts as success; any other code, STATUS_NOT_MODIFIED included, goes to
            // the error-stream branch.
            status = urlConnection.getResponseCode();
            if (status == STATUS_OK) {
                InputStream input;
                boolean gzipped = false;
                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
                    gzipped = true;
                }
                if (gzipped) {
                    input = new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    input = urlConnection.getInputStream();
                }


                StringWriter sw = new StringWriter();
                // The body is decoded as UTF-8 whatever charset the server declares.
                IOUtils.copy(input, sw, "UTF-8");
                input.close();
                responseBody = sw.toString();
                Log.w(this.getClass().toString(), "url: " + url + " response: " + responseBody);
            } else {
                InputStream input;

                boolean gzipped = false;
                String contentEncoding = urlConnection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
                    gzipped = true;
                }
                if (gzipped) {
                    input = new GZIPInputStream(urlConnection.getErrorStream());
                } else {
                    input = urlConnection.getErrorStream();
                }


                // With no error stream, statusMessage stays empty and responseBody stays null, so
                // callers see only the status.
                if (input == null) {
                    Log.w(this.getClass().toString(), "url: " + url + " status: " + status + " rawRequestData: " + new String(rawRequestData, "UTF-8"));
                } else {
                    StringWriter sw = new StringWriter();
                    IOUtils.copy(input, sw, "UTF-8");
                    input.close();
                    responseBody = sw.toString();
                    Log.w(this.getClass().toString(), "url: " + url + " status: " + status + " response: " + responseBody);
                    // The message comes from the error body's message field; if the body is not
                    // JSON or lacks that field, the text becomes, for example, "Status: 404"
                    // followed by the exception message.
                    try {
                        JSONObject data = new JSONObject(responseBody);
                        statusMessage = data.getString("message");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        statusMessage = "Status: " + status + " " + ex.getLocalizedMessage();
                    }
                }
            }
        } catch (Exception ex) {
            // Every exception inside the try is reported the same way, as STATUS_NO_INTERNET with
            // the localized check-connection message.
            Log.w(this.getClass().toString(), "url: " + url + " ex: " + ex.getMessage());
            status = STATUS_NO_INTERNET;
            ex.printStackTrace();
            statusMessage = context.getString(R.string.check_your_internet_connection);
        }
        System.gc();

        // Copied into final locals so the posted lambda can capture them.
        final int iStatus = status;
        final String sStatusMessage = statusMessage;
        final String sResponseBody = responseBody;
        // Exceptions thrown by the callback are caught and printed so they do not escape on the
        // handler's thread.
        handler.post(() -> {
            try {
                connectInterface.onFinish(iStatus, sStatusMessage, sResponseBody);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

}

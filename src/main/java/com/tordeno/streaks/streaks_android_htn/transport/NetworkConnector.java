/*
 * Acts as a process-wide singleton that sends JSON requests to the app's API through Apache
 * HttpClient on AsyncTask's thread pool, loads images through Picasso, and keeps a queue of
 * deferred API transactions. A caller must first hand it a Context with setContext, because
 * connectivity checks, broadcasts, toasts and disk archiving all use the stored application
 * context. Each dispatched request is tracked by its task's hash code in three concurrent maps
 * that hold the task, an optional identifier and an optional listener. The task resolves the path,
 * runs the matching HTTP method and turns the body into a JSONObject. It then reports success or
 * error to the listener on the main thread, after which its entries are removed. Shared headers,
 * including the authorization set by setUser, are copied onto every request, and queue changes are
 * announced by broadcast.
 */
package com.tordeno.streaks.streaks_android_htn.transport;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.tordeno.streaks.streaks_android_htn.R;
import com.tordeno.streaks.streaks_android_htn.models.HTModel;
import com.tordeno.streaks.streaks_android_htn.models.HTUser;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastManager;
import com.tordeno.streaks.streaks_android_htn.receivers.HTBroadcastReceiver;
import com.tordeno.streaks.streaks_android_htn.utils.HTPreferences;
import com.tordeno.streaks.streaks_android_htn.utils.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network Connector
 */
public class NetworkConnector {

    /**
     * Listener stored by setNetworkConnectorListener; the per-request callbacks in this class go
     * through _requestListeners instead.
     */
    NetworkConnectorListener networkConnectorListener = null;

    /**
     * Type tags for addObjectToPostBody, compared ignoring case: binary adds a File part and text
     * adds the value's toString.
     */
    private static final String POST_BODY_TYPE_BINARY = "binary";
    private static final String POST_BODY_TYPE_TEXT = "text";

    /**
     * Created lazily by getConnector; that getter is static and synchronized, so two threads
     * cannot each build an instance.
     */
    private static NetworkConnector sharedConnector;
    /**
     * Current signed-in user; setUser is synchronized, but getUser reads the field without
     * locking.
     */
    private HTUser user;
    /**
     * Headers copied onto every outgoing request. The map stays null until the first header is
     * set, and addHeadersToRequest writes Accept and Content-Type into it, so those two persist
     * here as well.
     */
    private HashMap<String, String> _httpRequestHeaders;
    /**
     * The three maps share one key, the RequestTask's hashCode, which is set in
     * dispatchRequestWithIdentifierAndListener and recomputed from the task in onRequestSuccess
     * and onRequestError.
     */
    private ConcurrentHashMap<Integer, RequestTask> _requests = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, String> _requestIdentifiers = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, NetworkConnectorListener> _requestListeners = new ConcurrentHashMap<>();
    /**
     * Deferred API transactions in insertion order; queueAPITransaction refuses duplicates by
     * equals.
     */
    private ArrayList<HTAPITransaction> _transactionQueue;

    /**
     * Non-null only while the 10-second reset of the offline notice is pending, which keeps a
     * second timer from being scheduled.
     */
    private Timer _connectionAlertTimer;
    /**
     * True while a delayed disk write is scheduled; updateDiskCacheDebounced clears it.
     */
    private boolean _updateDiskCacheTriggered;
    /**
     * Set after the first offline toast, so repeated offline requests do not each show one.
     */
    private boolean _hasDisplayedDisconnectionNotice;

    /**
     * Application context rather than an activity, so the long-lived singleton keeps no screen
     * reachable; it is null until setContext runs, and isOnline, setUser, toasts and disk
     * archiving all need it.
     */
    private Context _appContext;

    /**
     * Private so that instances come only from getConnector; starts with an empty transaction
     * queue.
     */
    private NetworkConnector() {
        if (_transactionQueue == null) {
            _transactionQueue = new ArrayList<HTAPITransaction>();
        }
    }

    public synchronized void setContext(Context context) {
        this._appContext = context.getApplicationContext();
    }

    public static synchronized NetworkConnector getConnector() {
        if (sharedConnector == null) {
            sharedConnector = new NetworkConnector();
        }
        return sharedConnector;
    }

    public HTUser getUser() {
        return user;
    }

    /**
     * Installs the user's credentials as a Basic Authorization header, or removes that header when
     * user is null. It then archives the user to disk at once and broadcasts
     * BROADCAST_USER_CHANGED through the application context, so setContext must already have run.
     */
    public synchronized void setUser(HTUser user) {
        this.user = user;
        if (user != null) {
            setAuthorizationHeaderField(user.getCredentialUsername(), user.getCredentialPassword());
        } else {
            clearAuthorizationHeader();
        }
        updateDiskCache(true);

        Intent intent = new Intent();
        intent.setAction(HTBroadcastReceiver.BROADCAST_USER_CHANGED);
        _appContext.sendBroadcast(intent);
    }

    //---------------------------------------------------------------//
    // Connectivity & Images
    //---------------------------------------------------------------//

    public boolean isOnline() {
        // A network that is still connecting also counts as online, so a request may be dispatched
        // on a link that then fails.
        ConnectivityManager cm = (ConnectivityManager) _appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Loads url into imageView with Picasso and prefers a bundled drawable when isPreloaded is set
     * and one matches the URL's file name. A placeholder of -1 means none, and a width and height
     * of -1 mean no resize.
     */
    public void loadRemoteImage(Context context, URL url, ImageView imageView, int placeholderResId,
                                    boolean isPreloaded, int width, int height, int downSamplingRatio) {

        if (url == null) {
            // A null URL only sets the placeholder, if one is given, and starts no load.
            if (placeholderResId != -1) { imageView.setImageResource(placeholderResId); }
        } else {
            String urlString = url.toString();

            int resId = 0;

            if (isPreloaded && urlString.contains("/")) {

                // The last path segment names the drawable: for .../icons/Flame.PNG it is
                // Flame.PNG, which is cut at its last dot and lowercased to flame to match
                // Android's lowercase resource names. A segment with no dot is used as is, without
                // lowercasing.
                String[] segments = urlString.split("/");
                String idStr = segments[segments.length-1];

                if (idStr.contains(".")) {
                    idStr = idStr.substring(0, idStr.lastIndexOf('.')).toLowerCase();
                }

                // getResId looks up the drawable id for that name; only an id above zero is used,
                // and otherwise the remote URL is loaded.
                resId = Utilities.getResId(idStr, R.drawable.class);
            }

            Picasso imageLoader = Picasso.with(context);

            RequestCreator request;
            if (resId > 0) {
                request = imageLoader.load(resId);
            } else {
                request = imageLoader.load(urlString);
            }

            if (placeholderResId > -1) { request = request.placeholder(placeholderResId); }
            // Both sizes are integer-divided by downSamplingRatio, so the ratio must be nonzero
            // whenever both are given. For example, 400 by 300 with a ratio of 2 loads at 200 by
            // 150.
            if (width > -1 && height > -1) { request = request.resize(width/downSamplingRatio, height/downSamplingRatio); }

            request.into(imageView);
        }
    }

    public void loadRemoteImage(Context context, URL url, ImageView imageView, int placeholderResId,
                                boolean isPreloaded) {
        // Passes -1 for width and height, which skips resizing, so the -1 ratio is never divided
        // by.
        loadRemoteImage(context, url, imageView, placeholderResId, isPreloaded, -1, -1, -1);
    }

    public void loadRemoteImage(Context context, URL url, ImageView imageView,
                                boolean isPreloaded) {
        loadRemoteImage(context, url, imageView, -1, isPreloaded, -1, -1, -1);
    }

    //---------------------------------------------------------------//
    // Authorization & Headers
    //---------------------------------------------------------------//

    public synchronized HashMap<String, String> getHttpRequestHeaders() {
        // Returns the live map, not a copy, so a caller's edits change later requests.
        return _httpRequestHeaders;
    }

    public synchronized void setHttpRequestHeaders(HashMap<String, String> httpRequestHeaders) {
        _httpRequestHeaders = httpRequestHeaders;
    }

    public synchronized void setValueForHTTPHeaderField(String field,  String value) {
        if (_httpRequestHeaders == null) {
            _httpRequestHeaders = new HashMap<String, String>();
        }
        _httpRequestHeaders.put(field,  value);
    }

    /**
     * Joins name and password with a colon and Base64-encodes the result; NO_WRAP keeps line
     * breaks out of the encoded value, which a header value cannot contain.
     */
    public void setAuthorizationHeaderField(String userName, String password) {
        String basicAuthCredentials = userName + ":" + password;
        String authorizationString = "Basic " + Base64.encodeToString(basicAuthCredentials.getBytes(),
                Base64.NO_WRAP);
        setValueForHTTPHeaderField("Authorization", authorizationString);
    }

    public void setAuthorizationHeaderField(String token) {
        // Replaces any Basic credentials, because both forms share the Authorization key.
        setValueForHTTPHeaderField("Authorization", "Token token=\"" + token + "\"");
    }

    public synchronized void clearAuthorizationHeader() {
        String key = "Authorization";
        if (_httpRequestHeaders != null && _httpRequestHeaders.containsKey(key)) {
            _httpRequestHeaders.remove(key);
        }
    }

    //---------------------------------------------------------------//
    // Base API Async Communication
    //---------------------------------------------------------------//

    private String absoluteStringForPath(String path) {
        // The system property streaks.api points the app at another server, such as a local one.
        String apiScope = System.getProperty("streaks.api", "https://streaks.example/api/v1/");

        // A path that already starts with the API scope, compared ignoring case, is used
        // unchanged. Any other path is appended to the scope, so users/me becomes the scope
        // followed by users/me.
        if (!(path.length() > apiScope.length() && path.substring(0, apiScope.length()).equalsIgnoreCase(apiScope))) {
            return apiScope + path;
        } else {
            return path;
        }
    }

    //---------------------------------------------------------------//
    // HttpRequest Methods
    //---------------------------------------------------------------//

    private HttpResponse getRequestForAPIPath(String url, JSONObject params)
            throws IOException {

        // Runs on the task's background thread, as the other request builders below do.
        Log.d("", url);

        // Parameters become a URL-encoded query string rather than a body: {"page":2,"q":"a b"}
        // appends ?page=2&q=a+b. Each value goes through optString, so a nested object is sent as
        // its JSON text.
        if ((params != null) && (params.length() > 0)) {

            if (!url.endsWith("?")) { url += "?"; }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            Iterator<String> keyIter = params.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                nameValuePairs.add(new BasicNameValuePair(key, params.optString(key)));
            }
            String paramsString = URLEncodedUtils.format(nameValuePairs, "UTF-8");
            url += paramsString;
        }
        HttpGet request = new HttpGet(url);
        addHeadersToRequest(request);

        return executeRequest(request);
    }

    private HttpResponse postRequestForAPIPath(String url, JSONObject params)
            throws IOException {

        Log.d("", url);

        HttpPost request = new HttpPost(url);
        addHeadersToRequest(request);
        // Headers are set before the body entity is attached; the JSON body is added only when
        // params is non-null.
        addPostBodyToRequest(request, params);

        return executeRequest(request);
    }

    private HttpResponse putRequestForAPIPath(String url, JSONObject params)
            throws IOException {

        Log.d("", url);

        HttpPut request = new HttpPut(url);
        addHeadersToRequest(request);
        addPutBodyToRequest(request, params);

        return executeRequest(request);
    }

    private HttpResponse deleteRequestForAPIPath(String url, JSONObject params)
            throws IOException {

        Log.d("", url);

        HttpDelete request = new HttpDelete(url);
        addHeadersToRequest(request);
        // addDeleteBodyToRequest does nothing, so DELETE parameters are not sent; only the path
        // and the headers reach the server.
        addDeleteBodyToRequest(request, params);

        return executeRequest(request);
    }

    private void addHeadersToRequest(HttpUriRequest request) {
        // These two headers are written into the shared map, not only onto this request, which
        // also guarantees the map is non-null before the loop below.
        setValueForHTTPHeaderField("Accept",  "application/json");
        setValueForHTTPHeaderField("Content-Type",  "application/json");

        for (HashMap.Entry<String, String> header : _httpRequestHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
    }

    private void addPostBodyToRequest(HttpPost request, JSONObject params) {
        if (params != null) {

            try {
                // JSON goes out as UTF-8, so text in any script reaches the server intact.
                StringEntity entity = new StringEntity(params.toString(), "application/json", "UTF-8");
                request.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void addPutBodyToRequest(HttpPut request, JSONObject params) {
        if (params != null) {

            try {
                StringEntity entity = new StringEntity(params.toString(), "application/json", "UTF-8");
                request.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void addDeleteBodyToRequest(HttpDelete request, JSONObject params) {}

    private JSONObject getJsonObjectFromMap(Map<String, String> params) throws JSONException {
        return new JSONObject(params);
    }

    private void addObjectToPostBody(MultipartEntityBuilder builder, String objectType,
                                        String paramName, Object value) {

        // An objectType other than the two constants adds nothing to the builder; a binary value
        // must be a File, or the cast throws ClassCastException.
        if (objectType.equalsIgnoreCase(POST_BODY_TYPE_BINARY)) {
            builder.addBinaryBody(paramName, (File) value);
        } else if (objectType.equalsIgnoreCase(POST_BODY_TYPE_TEXT)) {
            builder.addTextBody(paramName, value.toString());
        }
    }

    private HttpResponse executeRequest(HttpUriRequest request) throws IOException {
        // A new client is made for each call, so no connections or cookies carry over between
        // requests.
        HttpClient client = new DefaultHttpClient();
        return client.execute(request);
    }

    private String readRequest(InputStream inputStream) throws IOException {

        // Lines are joined without their line breaks, which JSON parsing tolerates;
        // InputStreamReader decodes with the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer response  = new StringBuffer();
        String inputLine;

        while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
        }

        reader.close();

        String returnString = "";

        // A body counts as valid only if it contains an opening brace or is exactly []. So
        // {"id":1} and [{"id":1}] pass, while an empty body, plain text or [1,2] is replaced by
        // the default busy-server exception JSON.
        boolean hasError = !response.toString().contains("{");
        if (response.toString().equalsIgnoreCase("[]")) {
            hasError = false;
        }

        if (hasError) {
            try {
                returnString = generateException(null).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            returnString = response.toString();
        }

        return returnString;
    }

    /**
     * Wraps message in the error shape that this class checks for, {"aExceptions":["message"]}; a
     * null message becomes the busy-server text.
     */
    private JSONObject generateException(String message)
            throws JSONException {

        if (message == null) {
            message = "Server is Busy. Please Try Again.";
        }

        JSONArray exceptions = new JSONArray();
        exceptions.put(0, message);

        JSONObject wrapper = new JSONObject();
        wrapper.put("aExceptions", exceptions);

        return wrapper;
    }

    /**
     * Builds a user-facing message that names the class which did not match, or reports an empty
     * response when given null.
     */
    private String getErrorWithExpectedFailure(Class actualClass) {

        if (actualClass != null) {
            return "The JSON response of type " + actualClass.toString() + " did not match the expected class.";
        } else {
            return "The server's response was empty. Please try again!";
        }
    }

    //---------------------------------------------------------------//
    // Request Management
    //---------------------------------------------------------------//

    public synchronized void jsonObjectRequestWithIdentifierAndListener(
            String path,
            JSONObject parameters,
            String httpMethod,
            String ident,
            boolean userTriggered,
            NetworkConnectorListener listener) {

        dispatchRequestWithIdentifierAndListener(path, parameters, httpMethod, ident, userTriggered,
                                                    JSONObject.class, listener);
    }

    public synchronized void jsonArrayRequestWithIdentifierAndListener(
            String path,
            JSONObject parameters,
            String httpMethod,
            String ident,
            boolean userTriggered,
            NetworkConnectorListener listener) {

        dispatchRequestWithIdentifierAndListener(path, parameters, httpMethod, ident, userTriggered,
                JSONArray.class, listener);
    }

    public synchronized void dispatchRequestWithIdentifierAndListener(
            String path,
            JSONObject parameters,
            String httpMethod,
            String ident,
            boolean userTriggered,
            Class expectation,
            NetworkConnectorListener listener) {

        // Runs on the caller's thread. The outcome arrives later through the listener, or before
        // this method returns when the device is offline.
        String url = absoluteStringForPath(path);

        RequestTask task = new RequestTask();
        // The same value is recomputed from the task in onRequestSuccess and onRequestError, which
        // is how a finished task finds its identifier and listener again.
        Integer tagKey = task.hashCode();
        Log.d("dispatchRequestWithIdentifierAndListener", "tagKey "+ tagKey);
        _requests.put(tagKey, task);

        if (ident != null) {
            _requestIdentifiers.put(tagKey, ident);
        }
        if (listener != null) {
            _requestListeners.put(tagKey, listener);
        }

        // Offline requests never reach the executor: the listener gets an aExceptions error
        // synchronously, inside this call, and the task's map entries are removed.
        if (!isOnline()) {

            try {
                JSONObject error = generateException("The internet connection appears to be offline.");

                // The first offline request shows a toast. Later offline requests start a single
                // 10-second timer whose run clears the flag, so the notice can appear again for a
                // request made after that.
                if (!_hasDisplayedDisconnectionNotice) {
                    displayNetworkErrorForOperation(error, null, "Offline");
                    _hasDisplayedDisconnectionNotice = true;

                } else if (_connectionAlertTimer == null) {
                    // Allow the offline notice to be shown again after a delay
                    _connectionAlertTimer = new Timer();
                    _connectionAlertTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's own thread; cancelling the timer from inside its
                            // own task lets this run finish and then ends that thread.
                            _hasDisplayedDisconnectionNotice = false;
                            _connectionAlertTimer.cancel();
                            _connectionAlertTimer.purge();
                            _connectionAlertTimer = null;
                        }
                    }, 10000);
                }

                // Called on every offline request, so the listener sees the error whether or not a
                // toast was shown.
                onRequestError(task, error);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // doInBackground reads the six arguments by position: url, method, parameters,
            // identifier, userTriggered and expectation, so reordering them here breaks that
            // reading. The thread pool lets requests run side by side instead of on AsyncTask's
            // serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, httpMethod, parameters,
                    ident, userTriggered, expectation);
        }
    }

    /**
     * Interrupts the task if it is still running and drops all three entries for the key. It is
     * also called after a normal finish, where it only clears the bookkeeping.
     */
    public void cancelRequestWithKey(Integer key) {
        // A listener may already have cancelled this request from its own callback.
        if (_requests.get(key) != null) {
            _requests.get(key).cancel(true);
        }
        _requests.remove(key);
        _requestListeners.remove(key);
        _requestIdentifiers.remove(key);
    }

    public void cancelAllRequestsWithListener(NetworkConnectorListener listener) {
        // Removing entries while iterating is allowed here, because ConcurrentHashMap key-set
        // iterators are weakly consistent and do not throw ConcurrentModificationException.
        Set<Integer> entries = _requestListeners.keySet();
        Iterator<Integer> keyIter = entries.iterator();

        while (keyIter.hasNext()) {
            Integer key = keyIter.next();
            // Matching uses equals, so each request registered with an equal listener is
            // cancelled.
            if (_requestListeners.get(key).equals(listener)) {
                cancelRequestWithKey(key);
            }
        }
    }

    /**
     * Unlike cancelAllRequestsWithListener, this leaves the tasks running; their results are then
     * logged as having no listener, and their entries are still cleaned up.
     */
    public void detachAllRequestsFromDelegate(NetworkConnectorListener listener) {
        Set<Integer> entries = _requestListeners.keySet();
        Iterator<Integer> keyIter = entries.iterator();

        while (keyIter.hasNext()) {
            Integer key = keyIter.next();
            if (_requestListeners.get(key).equals(listener)) {
                _requestListeners.remove(key);
            }
        }
    }

    public void setNetworkConnectorListener  (NetworkConnectorListener listener){
        networkConnectorListener = listener;
    }

    //---------------------------------------------------------------//
    // Async Task
    //---------------------------------------------------------------//

    private class RequestTask extends AsyncTask<Object, Void, JSONObject> {

        String url = null;
        String httpMethod = null;
        JSONObject parameters = null;
        String identifier = null;
        boolean userTriggered = false;
        Class expectation = null;

        @Override
        protected void onPreExecute() {}

        @Override
        protected JSONObject doInBackground(Object... param) {

            // Unpacks the arguments in the order that executeOnExecutor passed them.
            url = param[0] != null ? param[0].toString() : null;
            httpMethod = param[1] != null ? param[1].toString() : null;
            parameters = param[2] != null ? (JSONObject) param[2] : null;
            identifier = param[3] != null ? param[3].toString() : null;
            userTriggered = param[4] != null ? Boolean.parseBoolean(param[4].toString()) : null;
            expectation = param[5] != null ? param[5].getClass() : null;

            String errorResponseString = null;
            JSONObject responseObject;

            try {
                HttpResponse response;

                // Method names match ignoring case; any other value, such as PATCH, is sent as
                // POST.
                if (param[1].toString().equalsIgnoreCase("GET")) {
                    response = getRequestForAPIPath(url, parameters);
                } else if (param[1].toString().equalsIgnoreCase("POST")) {
                    response = postRequestForAPIPath(url, parameters);
                } else if (param[1].toString().equalsIgnoreCase("PUT")) {
                    response = putRequestForAPIPath(url, parameters);
                } else if (param[1].toString().equalsIgnoreCase("DELETE")) {
                    response = deleteRequestForAPIPath(url, parameters);
                } else {
                    response = postRequestForAPIPath(url, parameters);
                }

                // A null result means the body could not be read or parsed; it falls through to
                // generateException with a null message, which gives the busy-server error.
                responseObject = getResponseObject(response);
                if (responseObject != null) {
                    return responseObject;
                }

            } catch (ClientProtocolException e) {
                // Both transport failures report the same credentials message;
                // ClientProtocolException is an IOException, so it has to be caught first to be
                // reachable.
                errorResponseString = "Please check your email address and password.";
                e.printStackTrace();
            } catch (IOException e) {
                errorResponseString = "Please check your email address and password.";
                e.printStackTrace();
            }

            responseObject = null;
            try {
                responseObject = generateException(errorResponseString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return responseObject;
        }

        @Override
        protected void onPostExecute(JSONObject response) {

            // Runs on the main thread. The server's own error flag is honoured in two shapes,
            // "error" as a string or "error" as true, so {"error":false} still counts as success.
            // Local failures are recognized by the aExceptions key.
            boolean hasErrorString = response.has("error") && response.opt("error").getClass().equals(String.class);
            boolean hasErrorBoolean = response.has("error") && response.opt("error").getClass().equals(Boolean.class) && response.optBoolean("error");

            if (response != null && !response.has("aExceptions") && !hasErrorString && !hasErrorBoolean) {
                onRequestSuccess(this, response);
            } else {
                onRequestError(this, response);
            }
        }
    }

    /**
     * A null values argument is routed to onRequestError. Otherwise the listener registered for
     * this task is called with its identifier, and then the task's entries are cleared.
     */
    private void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values) {
        if (values == null) {
            onRequestError(task, values);

        } else {

            Integer tagKey = task.hashCode();
            NetworkConnectorListener listener = _requestListeners.get(tagKey);
            String identifier = _requestIdentifiers.get(tagKey);
            Log.d("Response: ", values.toString());

            if (listener != null) {
                listener.onRequestSuccess(task, values, identifier);
            } else {
                Log.d("", "Response received for request, but no delegate is listening for it.");
            }

            cancelRequestWithKey(tagKey);
        }
    }

    private void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error) {
        // Shared by the offline path in dispatch and by onPostExecute: it logs, notifies the
        // listener with its identifier, and then clears the task's entries.
        Log.d("Error: ", error.toString());

        Integer tagKey = task.hashCode();
        NetworkConnectorListener listener = _requestListeners.get(tagKey);
        String identifier = _requestIdentifiers.get(tagKey);

        if (listener != null) {
            listener.onRequestError(task, error, identifier);
        } else {
            Log.d("", "Request failed, but no delegate is listening for it.");
        }

        cancelRequestWithKey(tagKey);
    }

    //---------------------------------------------------------------//
    // API Queue
    //---------------------------------------------------------------//

    public void updateDiskCache(boolean immediate) {
        // With immediate set, the write happens now on the caller's thread. Otherwise the first
        // call schedules one write a second later, and the flag absorbs any further calls made
        // before it runs, so five quick edits produce one archive.
        if (immediate) {
            updateDiskCacheDebounced();
        } else if (!_updateDiskCacheTriggered) {
            // Each scheduled write gets its own Timer, and that timer's thread runs
            // updateDiskCacheDebounced.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    updateDiskCacheDebounced();
                }
            }, 1000);
            _updateDiskCacheTriggered = true;
        }
    }

    /**
     * Archives the current user through HTPreferences when one is set, and resets the flag so that
     * the next change can schedule again.
     */
    public void updateDiskCacheDebounced()  {
        if (user != null) {
            HTPreferences.archiveActiveUser(_appContext, user);
        }
        _updateDiskCacheTriggered = false;
    }

    public int getNumberOfQueuedActions() {
        return _transactionQueue.size();
    }

    /**
     * A duplicate by equals is ignored entirely, with no restart and no broadcast. A new
     * transaction that has not started is started here, so queuing it also sends it.
     */
    public void queueAPITransaction(HTAPITransaction transaction) {
        if (!_transactionQueue.contains(transaction)) {
            _transactionQueue.add(transaction);

            if (!transaction.isStarted()) {
                transaction.performDeferred();
            }

            Log.d("", "API: Queued API action: " + transaction.toString());
            sendAPIQueueChangedNotification();
        }
    }

    public void removeQueuedTransactionsForModel(HTModel obj) {
        // Walks backwards so that removing by index does not shift the entries still to be
        // checked; matching calls obj.equals on each transaction's object, so obj must be
        // non-null.
        for (int index = _transactionQueue.size() - 1; index >= 0; index -= 1) {
            HTAPITransaction transaction = _transactionQueue.get(index);
            if (obj.equals(transaction.getObject())) {
                _transactionQueue.remove(index);
            }
        }

        Log.d("", "API: Removed API actions for: " + obj.toString());
        sendAPIQueueChangedNotification();
    }

    /**
     * Only transactions still in the queue are handled. On success the transaction is removed and
     * every remaining unstarted transaction is started. On an error it is removed and a toast is
     * shown, but nothing else starts, so the rest waits for the next performNextAction call, such
     * as performNextActionIfReconnected.
     */
    public void finishedAPITransaction(HTAPITransaction transaction, JSONObject error) {
        if (!_transactionQueue.contains(transaction)) {
            Log.d("", "Finished unknown API call.");
        } else {
            if (error == null) {
                Log.d("", "API: Finished API action: " + transaction.toString());
                dequeueAPITransaction(transaction);
                performNextAction();

            } else {
                Log.d("", "API: Finished API action: " + transaction.toString() + " with error: " +
                        error.toString());
                dequeueAPITransaction(transaction);
                displayNetworkErrorForOperation(error, null, "Request");
            }
            sendAPIQueueChangedNotification();
        }
    }

    public void dequeueAPITransaction(HTAPITransaction transaction) {
        _transactionQueue.remove(transaction);
        sendAPIQueueChangedNotification();
    }

    public void performNextActionIfReconnected() {
        performNextAction();
    }

    public void performNextAction() {
        // Starts every transaction that has not yet started, not only the first one.
        for (HTAPITransaction transaction : _transactionQueue) {
            if (!transaction.isStarted()) {
                transaction.performDeferred();
            }
        }
        sendAPIQueueChangedNotification();
    }

    //---------------------------------------------------------------//
    // Utilities
    //---------------------------------------------------------------//

    public JSONObject getResponseObject(HttpResponse response) {
        JSONObject object;

        // Returns null for a missing response, a null content stream, or any failure while reading
        // or parsing.
        if (response == null) {
            object = null;

        } else {
            try {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                if (inputStream != null) {

                    String sResponse = readRequest(inputStream);

                    if (sResponse == null) {
                        object = null;

                    } else {

                        // Top-level arrays are wrapped under "aObjects"
                        if (sResponse.startsWith("[")) {
                            // For [{"id":1}], callers get {"aObjects":[{"id":1}]}; [] becomes
                            // {"aObjects":[]}, which passes the success checks in onPostExecute.
                            JSONArray array = new JSONArray(sResponse);
                            object = new JSONObject();
                            object.put("aObjects", array);

                        } else {
                            // Bodies that readRequest replaced arrive here as the aExceptions
                            // JSON, so they reach listeners as errors.
                            object = new JSONObject(sResponse);
                        }
                    }

                } else {
                    object = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                object = null;
            }
        }

        return object;
    }

    public void showToastException(String msg) {
        Toast.makeText(_appContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks a toast message from the parsed response, or from error when response is null; goal
     * only forms the title, which is logged and not shown.
     */
    public void displayNetworkErrorForOperation(JSONObject error, HttpResponse response, String goal) {

        String message = null;
        String title;

        // With a null response this parse yields null, and it is replaced just below by error.
        JSONObject responseObject = getResponseObject(response);
        if (response == null) {
            responseObject = error;
        }

        boolean responseIsJson = responseObject.getClass().equals(JSONObject.class);

        // A string "error" field wins. Otherwise a single-key object supplies its value: for
        // {"aExceptions":["Offline"]} the message is the first array element, Offline, and a plain
        // string value is used directly.
        if (responseIsJson && responseObject.has("error") && responseObject.opt("error").getClass().equals(String.class)) {
            message = responseObject.optString("error");

        } else if (responseIsJson && responseObject.length() == 1) {
            Iterator<?> keys = responseObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object onlyValue = responseObject.opt(key);
                if (onlyValue instanceof JSONArray) {
                    message = ((JSONArray) onlyValue).optString(0);
                    continue;
                }
                if (onlyValue instanceof String) {
                    message = onlyValue.toString();
                }
            }

        } else {

            // 401 gets the credentials message. Any other status, or no response, shows the raw
            // error JSON.
            if (response != null && response.getStatusLine().getStatusCode() == 401) {
                message = "Please check your email address and password.";
            } else {
                message = error.toString();
            }

        }

        title = goal + " Failed";

        Log.d("", title + ": " + message);
        showToastException(message);
    }

    public void sendAPIQueueChangedNotification() {
        Intent intent = new Intent();
        // Sent through HTBroadcastManager rather than the Context, with this fixed action string,
        // which receivers have to match exactly.
        intent.setAction("com.tordeno.streaks.streaks_android_htnm_api_queue_changed");
        HTBroadcastManager.getInstance().sendBroadcast(intent);
    }
}

/*
 * Sends form-encoded POST requests to the CMS API at Base's API URL and parses each JSON reply
 * into a map for ApiResponseHandler callbacks. Every request except get_token carries the stored
 * auth token. One shared client keeps that token in memory and in shared preferences. While a
 * get_token request is running, other requests wait in a pending list and are re-posted once its
 * reply arrives. A token is fetched either with the email and password kept in the settings
 * database, or for social logins without credentials and followed by a reflective social login. A
 * 401 reply leads to a resend, after a token refresh when needed, while 403, 404 and 503 open the
 * login, error or connect screen.
 */
package pl.velvotro.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.database.SettingsDatabaseAdapter;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.application.util.Utils;

/**
 * RESTful API client
 *
 */
public class ApiClient {
    /**
     * Synchronous communication
     */
    public static final int TYPE_SYNC = 1;
    /**
     * Asynchronous  communication
     */
    public static final int TYPE_ASYNC = 2;
    /**
     * Lazily created by getInstance. While it is still null the constructor skips its token fetch,
     * so the first getInstance call never starts one.
     */
    private static ApiClient instance;
    /**
     * Shared by every instance; it is opened on the first logged write and then reused for later
     * writes.
     */
    private static OutputStreamWriter outputStreamWriter;
    /**
     * Only read by writeToFile to open the log file. getInstance(Context) does not set it, so it
     * must be assigned elsewhere before logging is used.
     */
    public static Context context;
    /**
     * Name of the shared preferences file that holds the token, and the key under which saveToken
     * writes it and getToken reads it.
     */
    protected static final String SHARED_REFERENCE_API = "api";
    protected static final String REFERENCE_KEY_TOKEN = "token";

    /**
     * True from the moment a get_token request is posted, or getToken(ApiRequest) starts a fetch,
     * until onTokenUpdate runs. While it is true, post queues every other request instead of
     * sending it.
     */
    private boolean requestingToken=false;
    private AsyncHttpClient asyncClient;
    private SyncHttpClient syncClient;
    /**
     * In-memory copy of the token. While it is empty, getToken tries shared preferences on each
     * call.
     */
    private String token="";
    /**
     * Requests held while a token is fetched. onTokenUpdate re-posts them in insertion order and
     * then empties the list.
     */
    private ArrayList<ApiRequest> pendingRequests;
    /**
     * Gates writeToFile; while false, request and response logging writes nothing.
     */
    private boolean writeLog=false;

    protected ApiClient() {
        // Turns off StrictMode checks for the calling thread, so TYPE_SYNC posts, which do their
        // network work on the caller's thread, pass StrictMode on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        pendingRequests = new ArrayList<>();

        // false leaves loopj's NoHttpResponseException workaround off; 80 and 443 are the HTTP and
        // HTTPS ports.
        asyncClient = new AsyncHttpClient(false, 80, 443) {
            // Each request gets a context of its own: loopj shares one between all of them, so two
            // requests at once read each other's released connection and one is lost.
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };
        // The header and timeout settings below are applied only to the async client, so the
        // synchronous client runs with loopj's defaults.
        syncClient = new SyncHttpClient(false, 80, 443);

        asyncClient.addHeader("Accept", "text/html");
        // Connect timeout of 4 s, one retry with no pause between attempts, and 15 s to wait for
        // the response.
        asyncClient.setConnectTimeout(4000);
        asyncClient.setMaxRetriesAndTimeout(1, 0);
        asyncClient.setResponseTimeout(15000);

        // Runs only when the constructor is called while a singleton already exists, because
        // getInstance assigns instance after construction. An empty token then starts a fetch with
        // the saved login.
        if (this.getToken().isEmpty() && instance != null){

            final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            final ApiResponseHandler handlerToken = new ApiResponseHandler();
            // Social logins fetch a token with no credentials and then replay the social login
            // from the saved service and user ids. Email logins send the saved email and password.
            if (settings.getByGid("auth_type").equals("social")) {
                // Only the map and JSONObject success callbacks are forwarded to handlerToken
                // here; other callbacks never reach it.
                this.requestToken("", "", new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                        handlerToken.onSuccess(data, messages_error, messages_success);
                        String serviceUid = settings.getByGid("social_service_gid");
                        String userId = settings.getByGid("social_user_id");
                        loginBySocial(serviceUid, userId);
                        super.onSuccess(data, messages_error, messages_success);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        handlerToken.onSuccess(statusCode, headers, response);
                        super.onSuccess(statusCode, headers, response);
                    }
                });
            } else {
                String email = settings.getByGid("email");
                String password = settings.getByGid("password");
                this.requestToken(email, password, handlerToken);
            }
        }

    }

    /**
     * Reflectively calls the static login(String, String) of the users_connections model, only
     * when both ids are non-empty and that module is active. A missing class or method, or an
     * exception thrown inside login, is only logged.
     */
    private void loginBySocial(String serviceUid, String userId) {
        if (!serviceUid.isEmpty() && !userId.isEmpty()) {
            if (Arrays.asList(pl.velvotro.application.Base.getActiveModules()).contains("users_connections")) {

                try {
                    Method m = Class.forName("pl.velvotro.datingpro.modules.users_connections.models.UsersConnections").getDeclaredMethod("login", String.class, String.class);
                    m.invoke(null, serviceUid, userId);
                } catch (ClassNotFoundException e) {
                    Log.e("APP", "No friendlist class");
                } catch (NoSuchMethodException e) {
                    Log.e("APP", "No friendlist getStatus");
                } catch (IllegalAccessException e) {
                    Log.e("APP", "No friendlist class access");
                } catch (InvocationTargetException e) {
                    Log.e("APP", "No friendlist class target");
                }
            }
        }
    }

    /**
     *
     * @return Singleton instance of REST API client
     */
    public static synchronized ApiClient getInstance(){
        // synchronized keeps two threads from building two clients on the first call.
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     *
     * @param context App context, required
     * @return Singleton instance of REST API client
     */
    public static ApiClient getInstance(Context context){
        // The context is not stored. The assert only fires when assertions are enabled, so
        // otherwise a null context is accepted.
        assert context != null;
        return getInstance();
    }

    /**
     * Parses a reply body with Gson into a sorted map. An empty, null or unparsable body yields an
     * empty map rather than an exception.
     */
    protected Map<String,Object> parseJSON(String input){
        Map<String,Object> map;
        if (input != null && ! input.isEmpty()) {
            Type type = new TypeToken<TreeMap<String, Object>>(){}.getType();
            try {
                map = new Gson().fromJson(input, type);
                // An error given as a JSON array is turned into a map keyed by position, and each
                // entry is shown as a toast. For example, {"error":["a","b"]} becomes error =
                // {"0":"a","1":"b"} with two toasts. An error given as a string or an object is
                // left as parsed.
                if (map.containsKey("error")){
                    if(map.get("error") instanceof ArrayList){
                        HashMap<String,Object> errors = new HashMap<>();
                        int i=0;
                        for(Object error : (ArrayList) map.get("error")){
                            errors.put(String.valueOf(i), error);
                            Notifications.getInstance().toast(String.valueOf(error));
                            i++;
                       }
                        map.put("error", errors);
                    }
                }
            } catch (java.lang.IllegalStateException ex) {
                Log.e("DATINGAPI", ex.getMessage() + " ("+ "check api output for error"+")");
                map = new HashMap<>();
            } catch (Exception ex) {
                Log.e("DATINGAPI", ex.getMessage() + " ("+ "check api output for error"+")");
                map = new HashMap<>();
            }
        } else {
            Log.e("DATINGAPI", "Empty response ("+ "check api output for error" +")");
            map = new HashMap<>();
        }
        return map;
    }

    /**
     * The fetch flag is cleared before re-posting; otherwise post would queue each request again.
     * Each request is sent with the token saved just before this call.
     */
    private void onTokenUpdate(){
        requestingToken=false;
        if (pendingRequests.size() > 0){
            for (ApiRequest req : pendingRequests) {
                // Each request is re-posted as TYPE_ASYNC even if it was first posted as
                // TYPE_SYNC, since the queued ApiRequest keeps no type.
                post(req);
            }
            pendingRequests.clear();
        }
    }

    /**
     * ApiRequest does not override equals, so this only prevents the very same object from being
     * queued twice, not an equal url and params.
     */
    private void addPendingRequest(ApiRequest req) {
        if (!pendingRequests.contains(req)){
            pendingRequests.add(req);
        }
    }

    private void clearPendingRequest(ApiRequest req) {
        pendingRequests.clear();
    }
    /**
     * Sends post request to Dating CMS ( {@link pl.velvotro.application.Base#getApiUrl()}<b>$url</b> )
     * @param url Service name, excluding domain. (i.e: UsersLogin)
     * @param params Request parameters. if "token" param does not set or is empty, will be set automatically
     * @param handler Response handler
     * @see #post(String, RequestParams, ApiResponseHandler, int type)
     */
    public void post(String url, RequestParams params, final ApiResponseHandler handler) {
        this.post(url, params, handler, ApiClient.TYPE_ASYNC);
    }

    /**
     * Sends post request to Dating CMS ( {@link pl.velvotro.application.Base#getApiUrl()}<b>$url</b> )
     * @param url Service name, excluding domain. (i.e: UsersLogin)
     * @param params Request parameters. if "token" param does not set or is empty, will be set automatically
     * @param handler Response handler
     * @param type Defines if communication is Syncronous or Asynchronous. Can be {@link ApiClient#TYPE_ASYNC} or {@link ApiClient#TYPE_SYNC}
     */
    public void post(String url, RequestParams params, final ApiResponseHandler handler, int type) {
        // Both calls write nothing unless writeLog is set.
        writeToFile("Request: " + url);
        writeToFile("Params: " + params.toString());
        this.post(new ApiRequest(url, params, handler), type);
    }

    /**
     * Sends post request to Dating CMS ( {@link pl.velvotro.application.Base#getApiUrl()}<b>$request.url</b> )
     * @param request ApiRequest
     * @see #post(ApiRequest, int)
     */
    protected void post(final ApiRequest request) {
        this.post(request, ApiClient.TYPE_ASYNC);
    }

    /**
     *  Sends post request to Dating CMS ( {@link pl.velvotro.application.Base#getApiUrl()}<b>$request.url</b> )
     * @param request ApiRequest
     * @param type Defines if communication is Syncronous or Asynchronous. Can be {@link ApiClient#TYPE_ASYNC} or {@link ApiClient#TYPE_SYNC}
     */
    protected void post(final ApiRequest request, int type) {
        // With no connection the connect screen is opened and the request is dropped: it is not
        // queued and its handler gets no callback.
        if (!Utils.isConnectedToInternet()){
            Base.getInstance().startBaseActivity("ConnectActivity");
        } else {
            // The get_token request itself never carries a token and marks a fetch as running, so
            // requests posted before its reply arrives wait in the queue.
            if ("get_token".equals(request.url)) {
                requestingToken = true;
            } else if (requestingToken) {
                addPendingRequest(request);
                return;
            } else if (getToken(request).isEmpty()){
                Log.e("DATINGAPI", "Can't get token");
                return;
            } else request.params.put("token", getToken());


            // The token this request was sent with. On a 401, handleStatusCode compares it with
            // the current token to tell a stale token from a rejected fresh one.
            final String token = getToken();

            // A text handler is used so the raw body can be logged and parsed here. Each reply
            // reaches the request's handler first as a parsed map and then as the raw string.
            final AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    writeToFile("Response ("+responseString.getBytes().length+" bytes): " + responseString);
                    Map<String, Object> data = ApiClient.this.parseJSON(responseString);
                    // The parsed map goes first, then the raw status, headers and text. Handlers
                    // such as getPaymentSystem's override only the map form.
                    request.handler.onSuccess(data);
                    request.handler.onSuccess(statusCode, headers, responseString);
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a body reports the error text, the throwable message followed
                    // by the body in parentheses, and then runs the status-code handling. A
                    // failure without a body only reports an empty map, so a 401 with an empty
                    // body is not retried.
                    if (responseString != null && ! responseString.isEmpty()) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("error", throwable.getMessage() + "(" + responseString + ")");
                        request.handler.onFailure(data);

                        handleStatusCode(statusCode, request.url, request.params, token, request.handler);
                    } else {
                        Log.e("DATINGAPI", "Fail. null response (" + request.url+ ")");
                        request.handler.onFailure(new HashMap<String, Object>());
                    }

                }

                @Override
                public void onFinish() {
                    request.handler.onFinish();
                }

            };

            try {
                // TYPE_SYNC blocks the caller until the reply is handled and runs the callbacks on
                // the calling thread; TYPE_ASYNC returns at once. Any other type logs an error and
                // sends nothing, and no handler callback is made.
                if (ApiClient.TYPE_SYNC == type){
                    handler.setUseSynchronousMode(true);
                    syncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
                } else if (ApiClient.TYPE_ASYNC == type){
                    handler.setUseSynchronousMode(false);
                    asyncClient.post(Base.getInstance().getApiUrl() + request.url, request.params, handler);
                } else {
                    Log.e("DATINGAPI", "Wrong request type");
                }
            } catch (Exception ex){
                Log.e("DATINGAPI", Base.getInstance().getApiUrl() + request.url +" "+ ex.getMessage());
            }

        }
    }

    /**
     * Reacts to a failed reply by status code. 401 resends the request, after a token refresh when
     * needed; 403 opens the login screen; 404 the error screen; 503 the connect screen. Any other
     * code gets no handling here.
     */
    private void handleStatusCode(int statusCode, final String url, final RequestParams params, final String token, final ApiResponseHandler handler){
        switch (statusCode) {
        case 401:
            Log.e("DATINGAPI", "401: "+url);
            // A fetch already running means this request simply waits for its result.
            if (requestingToken){
                addPendingRequest(new ApiRequest(url, params, handler));
            } else if (! token.equals(this.getToken())) {
                post(new ApiRequest(url, params, handler));
            } else {
                // The rejected token is still current. After a new token arrives on any success
                // path, Base is re-initialised and the request is resent whether that init
                // succeeds or fails. Failures of the token request are passed to the original
                // handler both raw and as a parsed map.
                final ApiResponseHandler handlerToken = new ApiResponseHandler(){
                    @Override
                    public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                        super.onSuccess(data, messages_error, messages_success);
                        Base.getInstance().init(new MobileResponseHandler(){
                            @Override
                            public void onSuccess() {
                                post(new ApiRequest(url, params, handler));
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                post(new ApiRequest(url, params, handler));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Base.getInstance().init(new MobileResponseHandler(){
                            @Override
                            public void onSuccess() {
                                post(new ApiRequest(url, params, handler));
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                post(new ApiRequest(url, params, handler));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                        super.onSuccess(statusCode, headers, timeline);
                        Base.getInstance().init(new MobileResponseHandler(){
                            @Override
                            public void onSuccess() {
                                post(new ApiRequest(url, params, handler));
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                post(new ApiRequest(url, params, handler));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                        Base.getInstance().init(new MobileResponseHandler(){
                            @Override
                            public void onSuccess() {
                                post(new ApiRequest(url, params, handler));
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                post(new ApiRequest(url, params, handler));
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailure(ApiClient.this.parseJSON(errorResponse.toString()));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailure(ApiClient.this.parseJSON(errorResponse.toString()));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        handler.onFailure(statusCode, headers, responseString, throwable);
                        handler.onFailure(ApiClient.this.parseJSON(responseString));
                    }


                };
                // In the social path handlerToken runs before loginBySocial, so Base
                // re-initialisation and the resend are started before the social login is
                // replayed.
                final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
                if (settings.getByGid("auth_type").equals("social")) {

                    this.requestToken("", "", new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                            handlerToken.onSuccess(data, messages_error, messages_success);
                            String serviceUid = settings.getByGid("social_service_gid");
                            String userId = settings.getByGid("social_user_id");
                            loginBySocial(serviceUid, userId);
                            super.onSuccess(data, messages_error, messages_success);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            handlerToken.onSuccess(statusCode, headers, response);
                            super.onSuccess(statusCode, headers, response);
                        }
                    });

                } else {
                    String email = settings.getByGid("email");
                    String password = settings.getByGid("password");
                    this.requestToken(email, password, handlerToken);
                }
            }

            break;
        // A forbidden reply opens the users module's login screen; the request is not resent.
        case 403:
            Log.e("DATINGAPI", "403: "+url);
            Base.getInstance().startModuleActivity("users","LoginActivity");

            break;
        case 404:
            Log.e("DATINGAPI", "404: "+url);
            Base.getInstance().startBaseActivity("ErrorActivity");
            break;

        case 503:
            Log.e("DATINGAPI", "503: "+url);
            Base.getInstance().startBaseActivity("ConnectActivity");
            break;
        }

    }
    /**
     * Returns current API authentication token
     * @return Dating API token
     */
    public String getToken(){
        // Loads the token from shared preferences only while the in-memory copy is empty. An empty
        // stored value leaves it empty, so later calls read preferences again.
        if (token.isEmpty()){
            SharedPreferences sharedpreferences = Base.getApplicationSharedPreferences(ApiClient.SHARED_REFERENCE_API, Context.MODE_PRIVATE);
            String token_r = sharedpreferences.getString(ApiClient.REFERENCE_KEY_TOKEN, "");
            if (!token_r.isEmpty()) {
                token = token_r;
            }
        }
        return token;
    }

    /**
     * Returns current API authentication token
     * @return Dating API token
     */
    public String getToken(ApiRequest req) {
        // Returns the token as it was before any fetch. When it is empty, this marks a fetch as
        // running, queues req and starts the fetch, so the caller gets an empty string and req is
        // re-posted from the queue later.
        String token = this.getToken();
        if (token.isEmpty()) {
            requestingToken = true;
            addPendingRequest(req);

            // Only forwards to ApiResponseHandler's own handling; saving the token and flushing
            // the queue happen inside requestToken.
            final ApiResponseHandler handlerToken = new ApiResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                }
            };

            final SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            if (settings.getByGid("auth_type").equals("social")) {
                requestToken("", "", new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                        handlerToken.onSuccess(data, messages_error, messages_success);
                        String serviceUid = settings.getByGid("social_service_gid");
                        String userId = settings.getByGid("social_user_id");
                        loginBySocial(serviceUid, userId);
                        super.onSuccess(data, messages_error, messages_success);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        handlerToken.onSuccess(statusCode, headers, response);
                        super.onSuccess(statusCode, headers, response);
                    }
                });
            } else {
                String email = settings.getByGid("email");
                String password = settings.getByGid("password");
                this.requestToken(email, password, handlerToken);
            }
        }
        return token;
    }



    /**
     * Sets new auth token for client
     * @param token
     */
    public void setToken(String token){
        // Sets only the in-memory copy; saveToken also stores the token in preferences.
        this.token=token;
    }

    /**
     * Fetches new API token
     * @param email User email
     * @param password User password
     * @param handler Response handler
     */
    public void requestToken(String email, String password, final ApiResponseHandler handler){

        // Each callback saves any new token first, then informs the caller, and only then flushes
        // the queue with onTokenUpdate, so re-posted requests carry the new token. Failures flush
        // the queue too, so waiting requests are retried even without a new token.
        this.auth(email, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                // The token is expected at data.token. A missing data key, or a data value that is
                // not a map, is logged and no token is saved.
                if (data.containsKey("data")) {

                    Map<String, Object> map_data = null;
                    try{
                        map_data = (Map<String, Object>) data.get("data");
                    } catch(Exception ex){

                    }
                    if (map_data != null && map_data.containsKey("token")) {
                        saveToken(String.valueOf(map_data.get("token")));
                    } else {
                        Log.e("DATINGAPI", "Can not fetch api token from response");
                    }
                } else {
                    Log.e("DATINGAPI", "Can not fetch api token from response");
                }
                handler.onSuccess(data, messages_error, messages_success);
                super.onSuccess(data, messages_error, messages_success);
                onTokenUpdate();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                try {
                    // The same lookup on the raw JSON: a missing data object or token key throws
                    // JSONException, which is logged.
                    saveToken(response.getJSONObject("data").getString("token"));
                } catch (JSONException ex) {
                    Log.e("DATINGAPI","Can not fetch api token from response");
                }

                handler.onSuccess(statusCode, headers, response);
                super.onSuccess(statusCode, headers, response);
                onTokenUpdate();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse){
                handler.onFailure(statusCode, headers, throwable, errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onTokenUpdate();
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                handler.onFailure(data, messages_error, messages_success);
                super.onFailure(data, messages_error, messages_success);
                onTokenUpdate();
            }

        });
    }

    /**
     * Clears every entry in the api preferences before writing, so the token is the only value
     * kept there. apply writes to disk in the background, and the in-memory copy is set right away
     * so getToken does not need the preferences.
     */
    public void saveToken(String token){
        SharedPreferences sharedpreferences = Base.getApplicationSharedPreferences(ApiClient.SHARED_REFERENCE_API, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = sharedpreferences.edit();
        edit.clear();
        edit.putString(ApiClient.REFERENCE_KEY_TOKEN, token).apply();

        this.setToken(token);

    }

    /**
     * Stores email login data only when both values are non-empty, so empty calls change nothing.
     * Each key is updated when its current value is non-empty and inserted otherwise.
     */
    private void saveAuth(String email, String password){
        if (! email.isEmpty() && ! password.isEmpty()) {

            SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
            if (! settings.getByGid("auth_type").isEmpty()){
                settings.update("auth_type", "email");
            } else{
                settings.insert("auth_type", "email");
            }
            if (! settings.getByGid("email").isEmpty()){
                settings.update("email", email);
            } else{
                settings.insert("email", email);
            }
            if (! settings.getByGid("password").isEmpty()){
                settings.update("password", password);
            } else{
                settings.insert("password", password);
            }
        }

    }

    /**
     * Authenticate user request. Fetches auth token.
     * @param email an user e-mail address
     * @param password An user password
     * @param handler Response
     */
    public void auth(final String email, final String password, final ApiResponseHandler handler ){
        // Credentials are sent only when both are present. A social token fetch passes empty
        // strings and so sends no email or password.
        RequestParams params = new RequestParams();
        if (! email.isEmpty() && ! password.isEmpty()) {
            params.add("email", email);
            params.add("password", password);
        }

        // get_token is always sent asynchronously and, through post, without a token parameter. On
        // success the credentials are stored before the caller's handler runs.
        post(new ApiRequest("get_token", params, new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                saveAuth(email, password);

                handler.onSuccess(data, messages_error, messages_success);
                super.onSuccess(data, messages_error, messages_success);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                saveAuth(email, password);

                handler.onSuccess(statusCode, headers, response);
                super.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse){
                saveAuth("", "");

                handler.onFailure(statusCode, headers, throwable, errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> messages_error, ArrayList<ApiMessage> messages_success) {
                saveAuth("", "");

                handler.onFailure(data, messages_error, messages_success);
                super.onFailure(data, messages_error, messages_success);
            }

        }
        ),ApiClient.TYPE_ASYNC);


    }


    /**
     * Fetches defined property values
     * @param name Property name
     * @param handler Response
     */
    public void getProperty(String name, ApiResponseHandler handler) {
        // The gid parameter names the property to read; post adds the token.
        RequestParams params = new RequestParams();
        params.put("gid", name);
        post(new ApiRequest("properties/get_property", params, handler));
    }

    /**
     * Fetches payment system data
     * @param GUID Payment system GUID
     * @param handler Response
     */
    public void getPaymentSystem(String GUID, final ApiResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("system_gid", GUID);
        // On success the caller gets only the inner data map; a reply without data is reported as
        // a failure with the whole parsed map. Only the map form of onSuccess is overridden here,
        // and post calls it before the raw-text form.
        post(new ApiRequest("payments/get_system", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                if (data.containsKey("data")) {
                    handler.onSuccess((Map<String, Object>) data.get("data"));
                } else {
                    handler.onFailure(data);
                }
                super.onSuccess(data);
            }

        }));
    }

    /**
     * Fetches currencies
     * @param handler Response
     */
    public void getCurrencies(ApiResponseHandler handler){
        RequestParams params = new RequestParams();
        // No parameters are sent beyond the token that post adds.
        post(new ApiRequest("payments/get_currencies", params, handler), ApiClient.TYPE_ASYNC);
    }

    /**
     * Logout
     */
    public static void resetLogins(){

        // Resets settings to an email login with blank email, password and social ids, so later
        // token fetches send no credentials and skip the social login. Each key is updated when
        // its current value is non-empty and inserted otherwise.
        SettingsDatabaseAdapter settings = new SettingsDatabaseAdapter();
        if (! settings.getByGid("auth_type").isEmpty()){
            settings.update("auth_type", "email");
        } else{
            settings.insert("auth_type", "email");
        }
        if (! settings.getByGid("email").isEmpty()){
            settings.update("email", "");
        } else{
            settings.insert("email", "");
        }
        if (! settings.getByGid("password").isEmpty()){
            settings.update("password", "");
        } else{
            settings.insert("password", "");
        }
        if (! settings.getByGid("social_service_gid").isEmpty()){
            settings.update("social_service_gid", "");
        } else{
            settings.insert("social_service_gid", "");
        }
        if (! settings.getByGid("social_user_id").isEmpty()){
            settings.update("social_user_id", "");
        } else{
            settings.insert("social_user_id", "");
        }

    }


    protected void finalize() throws Throwable
    {
        super.finalize();
    }


    /**
     * Appends data and a blank line to response_log.txt in app-private storage, only when writeLog
     * is set. The writer is opened once per process, which with MODE_PRIVATE replaces any earlier
     * file, and is then shared by all later writes. Write errors are only logged.
     */
    private void writeToFile(String data) {
        if (writeLog) {
            try {
                if (outputStreamWriter==null) {
                    outputStreamWriter = new OutputStreamWriter(context.openFileOutput("response_log.txt", Context.MODE_PRIVATE));
                }
                data = data+"\n\n";
                outputStreamWriter.write(data);
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

}

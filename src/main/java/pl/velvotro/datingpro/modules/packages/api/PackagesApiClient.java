/*
 * Wraps the four package endpoints of the API. Each public method posts form parameters through
 * the shared ApiClient singleton and registers an ApiResponseHandler that turns the reply map into
 * exactly one call on the caller's PackagesResponseHandler per delivered callback. Server-side
 * error messages and transport failures both become onFailure. Otherwise the "data" entry is cast
 * and parsed into Package or UserPackage objects. For payment, the returned price is written off
 * the signed-in AuthUser. The class keeps no state between calls apart from its lazily created
 * singleton.
 */
package pl.velvotro.datingpro.modules.packages.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.packages.handlers.PackagesResponseHandler;
import pl.velvotro.datingpro.modules.packages.models.PackageFabric;
import pl.velvotro.datingpro.modules.packages.models.UserPackage;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class PackagesApiClient {
    /**
     * Log tag used by every catch block below when a cast or parse is logged instead of reported.
     */
    private static final String ERROR_API_GID = "PACKAGES_API";

    /**
     * Created on first getInstance call and reused afterwards; it holds no per-request data.
     */
    private static PackagesApiClient instance;

    /**
     * Relative endpoint paths handed to ApiClient.post, one per public method.
     */
    private static final String getPackagesMethod = "packages/index";
    private static final String getMyPackagesMethod = "packages/my";
    private static final String getPackageMethod = "packages/get";
    private static final String paymentMethod = "packages/package";

    /**
     * Synchronized so that two threads racing on the first call still share one instance.
     */
    public static synchronized PackagesApiClient getInstance() {
        if (instance == null) {
            instance = new PackagesApiClient();
        }
        return instance;
    }

    /**
     * Fetches one package by gid and delivers it through onSuccess(Package); missing, malformed or
     * unparsable data goes to onFailure.
     */
    public void getPackage(String packageGid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("gid", packageGid);
        ApiClient.getInstance().post(getPackageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // A non-empty server error list wins over any data; its texts are passed on in
                // order, e.g. two messages give a String[2].
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage e: error) {
                        errors.add(e.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    // Here a missing "data" key is a failure, while getPackages and getMyPackages
                    // report an empty result instead.
                    if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;
                        // The cast throws only when the value is not a Map; that is logged and
                        // data stays null.
                        try { data = (Map<String, Object>) response.get("data"); } catch (Exception e) {Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);}
                        // Null or wrongly typed data becomes an empty map, which loadPackage
                        // rejects with "Invalid package data", so the caller receives that text
                        // through onFailure.
                        if (data == null) data = new LinkedTreeMap<>();
                        try {
                            handler.onSuccess(PackageFabric.loadPackage(data));
                        } catch (Exception e) {
                            // The parse exception's message is forwarded; a message-less exception
                            // falls back to the first generic API error string.
                            handler.onFailure(new String[]{(e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]});
                        }
                        // The map is the same object stored in the response, so clearing it
                        // empties "data" before the super call below sees the response.
                        data.clear();
                    }
                }
                // The base handler runs last, after the caller's handler has been notified.
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // Transport-level failure: the response content is ignored and the caller gets the
                // generic API error.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Lists all packages with no parameters; unlike getPackage, missing or unparsable data yields
     * an empty array rather than onFailure.
     */
    public void getPackages(final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage e: error) {
                        errors.add(e.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    if (!response.containsKey("data")) {
                        handler.onSuccess(new pl.velvotro.datingpro.modules.packages.models.Package[]{});
                    } else {
                        ArrayList<Map<String, Object>> data = null;
                        // Throws if "data" is not an ArrayList, for example a JSON object; the
                        // exception is logged and the list is treated as empty.
                        try { data = (ArrayList<Map<String, Object>>) response.get("data");
                        } catch (Exception e) {Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);}
                        if (data == null) data = new ArrayList<>();
                        try {
                            // loadPackages is all-or-nothing: one bad element throws, and the
                            // catch below replaces the whole result with an empty array.
                            handler.onSuccess(PackageFabric.loadPackages(data));
                        } catch (Exception e) {
                            handler.onSuccess(new pl.velvotro.datingpro.modules.packages.models.Package[]{});
                        }
                        data.clear();
                    }
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Lists the signed-in user's packages; "data" is a map whose values are package maps, and its
     * keys are ignored.
     */
    public void getMyPackages(final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getMyPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage e: error) {
                        errors.add(e.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    if (!response.containsKey("data")) {
                        handler.onSuccess(new UserPackage[]{});
                    } else {
                        Map<String, Object> data = null;
                        try { data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);}
                        if (data == null) data = new LinkedTreeMap<>();
                        // An empty map, including one substituted for null or wrongly typed data,
                        // gives an empty array.
                        if (data.isEmpty()) {
                            handler.onSuccess(new UserPackage[]{});
                        } else {
                            ArrayList<UserPackage> packages = new ArrayList<>();
                            // Entries are loaded one by one in the map's iteration order; a
                            // failing entry is logged and skipped, so three entries with one
                            // malformed give two packages.
                            for (Map.Entry<String, Object> packageEntry : data.entrySet()) {
                                try {
                                    packages.add(new UserPackage().load((Map<String, Object>) packageEntry.getValue()));
                                } catch (Exception e) {
                                    Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                                }
                            }
                            handler.onSuccess(packages.toArray(new UserPackage[packages.size()]));
                            packages.clear();
                        }
                        data.clear();
                    }
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Buys a package with payment_type fixed to "account" and, on a successful reply, deducts the
     * returned price from the local AuthUser.
     */
    public void payment(String packageGid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("package_gid", packageGid);
        params.put("payment_type", "account");
        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage e: error) {
                        errors.add(e.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    if (!response.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> data = null;
                        try { data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);}
                        if (data == null) data = new LinkedTreeMap<>();
                        // Without a price the reply counts as failed and nothing is written off.
                        if (!data.containsKey("price")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            Double price = null;
                            // Numbers and numeric strings both parse, e.g. 9.99 or "9.99" give
                            // 9.99; a null value becomes the text "null", throws, and leaves price
                            // null.
                            try { price = Double.parseDouble(String.valueOf(data.get("price")));
                            } catch (Exception e) {Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);}
                            if (price == null) {
                                handler.onFailure(Base.getApiError());
                            } else {
                                // The write-off runs before the messages check, so it also happens
                                // on the path that ends in onFailure just below.
                                AuthUser.getInstance().writeOff(price);
                                // A "messages" key inside data is reported as failure, whereas a
                                // top-level "messages" entry is passed on as success text.
                                if (data.containsKey("messages")) {
                                    handler.onFailure(Base.getApiError());
                                } else {
                                    ArrayList<String> messages = new ArrayList<>();
                                    if (response.containsKey("messages")) {
                                        try {
                                            // The whole value becomes one string whatever its
                                            // type; a list, for example, arrives as a single
                                            // element in its toString form.
                                            messages.add(String.valueOf(response.get("messages")));
                                        } catch (Exception e) {
                                            Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                                        }
                                    }
                                    // With no top-level messages the handler receives an empty
                                    // array.
                                    handler.onSuccess(messages.toArray(new String[messages.size()]));
                                    messages.clear();
                                }
                            }
                        }
                        data.clear();
                    }
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }
}

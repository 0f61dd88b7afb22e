/*
 * Sends third-party sign-in requests to two server endpoints and turns the replies into calls on a
 * UsersConnectionsResponseHandler. login posts the service id and the user's id at that service.
 * If the reply's "data" holds a token, the token is stored on the shared ApiClient and onSuccess
 * fires; otherwise onRegister reports that no linked account exists. register posts the service
 * credentials plus profile fields from a caller-supplied map, and stores the returned token in the
 * same way. Results reach the caller only through the handler, never as return values.
 */
package pl.velvotro.datingpro.modules.users_connections.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import pl.velvotro.datingpro.modules.users_connections.models.Service;

public class UsersConnectionsApiClient {

  /**
   * Created lazily by getInstance; the public constructor still lets callers make separate
   * instances.
   */
  private static UsersConnectionsApiClient instance;

  /**
   * Log tag used when the reply's "data" entry cannot be read as a map.
   */
  private final String ERROR_API_GID = "USERS_CONNECTIONS_API";

  private final String oauthLoginMethod    = "users_connections/oauth_login";
  private final String oauthRegisterMethod = "users_connections/oauth_register";

  /**
   * synchronized so that two threads calling at first use receive the same instance.
   */
  public static synchronized UsersConnectionsApiClient getInstance() {
    if (instance == null) {
      instance = new UsersConnectionsApiClient();
    }

    return instance;
  }

  public UsersConnectionsApiClient() {
  }

  public void login(Service service, final UsersConnectionsResponseHandler handler) {
    RequestParams params = new RequestParams();

    params.put("service_gid", service.getGID());
    params.put("service_user_id", service.getUserId());

    ApiClient.getInstance().post(oauthLoginMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        // An empty error list means the API accepted the request, and the outcome is then chosen
        // by what "data" contains.
        if (error.isEmpty()) {
          if (response.containsKey("data")) {
            Map<String, Object> data = null;
            try {
              // If "data" is not a map, the ClassCastException is caught and logged. data stays
              // null and is replaced by an empty map, so the call ends in onRegister. Example:
              // "data" holding a string gives an empty map, no token, and onRegister.
              data = (Map<String, Object>) response.get("data");
            } catch (Exception e) {
              Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
            }
            if (data == null) { data = new LinkedTreeMap<String, Object>(); }

            // A token means the account is already linked. It becomes the ApiClient session token
            // before the handler is told, so work started from onSuccess already runs with it.
            if (data.containsKey("token")) {
              ApiClient.getInstance().setToken(data.get("token").toString());

              handler.onSuccess();
            }
            else {
              handler.onRegister();
            }

            data.clear();
          }
          else {
            // A successful reply without any "data" entry is reported with Base's generic API
            // error strings.
            handler.onFailure(Base.getApiError());
          }
        }
        else {
          // The list is known to be non-empty here, and only its first entry is checked:
          // "connection_not_found" sends the caller to registration instead of failure.
          if (error.get(0).getText().equals("connection_not_found")) {
            handler.onRegister();
          }
          else {
            // Any other error passes every message text to the handler, in the order received.
            ArrayList<String> errors = new ArrayList<>();
            for (ApiMessage e : error) {
              errors.add(e.getText());
            }

            handler.onFailure(errors.toArray(new String[errors.size()]));
            errors.clear();
          }
        }

        super.onSuccess(response, error, success);
      }

      @Override
      public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        // A transport-level failure always yields the generic API error, whatever the response
        // holds.
        handler.onFailure(Base.getApiError());
        super.onFailure(response, error, success);
      }
    });
  }


  /**
   * fname, sname, email, user_type, birth_date and nickname are always sent, as null if the map
   * lacks them. password, country_code, region_id and city_id are sent only when their key is
   * present.
   */
  public void register(Service service, HashMap<String, String> data,
                       final UsersConnectionsResponseHandler handler) {
    RequestParams params = new RequestParams();

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // date_end is always sent as this fixed value, not taken from service.getDateExpired().
    String dateExpired = "0000-00-00 00:00:00";

    params.put("service_gid", service.getGID());
    // For a Facebook or Google service these getters are the subclass overrides, which return ""
    // in place of null.
    params.put("access_token", service.getToken());
    params.put("access_token_secret", service.getTokenSecret());
    params.put("date_end", dateExpired);

    params.put("service_user_id", service.getUserId());
    params.put("service_user_fname", data.get("fname"));
    params.put("service_user_sname", data.get("sname"));
    params.put("service_user_email", data.get("email"));
    params.put("user_type", data.get("user_type"));
    params.put("birth_date", data.get("birth_date"));
    params.put("nickname", data.get("nickname"));

    if (data.containsKey("password")) { params.put("password", data.get("password")); }
    if (data.containsKey("country_code")) { params.put("country_code", data.get("country_code")); }
    if (data.containsKey("region_id")) { params.put("region_id", data.get("region_id")); }
    if (data.containsKey("city_id")) { params.put("city_id", data.get("city_id")); }

    ApiClient.getInstance().post(oauthRegisterMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        // Only the keys are logged: the values carry the new session token.
        Log.d("Oauth register", "Oauth register = " + response.keySet());

        if (error.isEmpty()) {
          // Server messages are queued on the shared Messages store only when "messages" is an
          // ArrayList. Its elements are read as strings.
          if (response.containsKey("messages") && response.get("messages") instanceof ArrayList) {
            for (String message : (ArrayList<String>) response.get("messages")) {
              Messages.getInstance().add(message);
            }
          }

          if (response.containsKey("data")) {
            // Starts as an empty map, so a failed cast or a null "data" leaves it empty and the
            // call ends in "No token".
            Map<String, Object> data = new LinkedTreeMap<>();
            try {
              data = (Map<String, Object>) response.get("data");
            } catch (Exception e) {
              Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
            }
            if (data == null) { data = new LinkedTreeMap<String, Object>(); }

            // Unlike login, a reply without a token is reported as a failure with the single text
            // "No token", not as onRegister.
            if (data.containsKey("token")) {
              ApiClient.getInstance().setToken(data.get("token").toString());

              handler.onSuccess();
            }
            else {
              handler.onFailure(new String[] { "No token" });
            }

            data.clear();
          }
          else {
            handler.onFailure(Base.getApiError());
          }
        }
        else {
          // There is no "connection_not_found" special case here: every error text goes to
          // onFailure.
          ArrayList<String> errors = new ArrayList<>();
          for (ApiMessage e : error) {
            errors.add(e.getText());
          }

          handler.onFailure(errors.toArray(new String[errors.size()]));
          errors.clear();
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

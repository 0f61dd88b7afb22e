/*
 * Fetches the app's settings from the server for a chosen language, stores them in the Settings
 * singleton and reports the outcome to a MobileResponseHandler; it also switches the active
 * language and registers the FCM token. init() without an id reads the stored language and passes
 * its id, or 0, to init(int, handler). That method's callback turns API error messages into a
 * string array for onFailure; otherwise it saves the data, then tries to read the logo URL,
 * display name and user id, and the user id leads to setFcmRegToken. State is shared only through
 * the Settings, Language and Languages singletons.
 */
package pl.velvotro.datingpro.application.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.Language;
import pl.velvotro.application.models.Languages;
import pl.velvotro.application.models.Settings;

/**
 * Klasa klienta API dla mobilnej wersji serwisu
 *
 */
public class MobileApiClient {
    /**
     * Endpoint paths are relative to ApiClient; init appends "/<langId>" to the first one when the
     * id is positive.
     */
    private static final String initMethod = "mobile/init", changeLanguageMethod = "mobile/change_lang",
            setFcmTokenMethod = "mobile/setFcmRegistrationToken";

    public void init(final MobileResponseHandler handler) {
        // Without an "id" key the call falls back to 0, which leaves the language segment out of
        // the path; a non-numeric id makes parseInt throw.
        Map<String,String> language = Language.getInstance().get();
        if(language.containsKey("id")) {
            init(Integer.parseInt(language.get("id")),handler);
        }
        else {
            init(0,handler);
        }
    }

    public void init(final int langId,final MobileResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("is_app",true);
        // For example, langId 3 posts to "mobile/init/3", while 0 or a negative id posts to
        // "mobile/init".
        ApiClient.getInstance().post(initMethod + (langId>0 ? "/"+String.valueOf(langId) : ""), params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // Any error message wins over the data: the texts are collected in order and
                // passed to onFailure, and nothing is saved.
                if (error.isEmpty() == false) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage e : error) {
                        errors.add(e.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    if(response.containsKey("data") == false)
                    {
                        // A reply with no "data" key gets the generic API error text from Base.
                        handler.onFailure(Base.getApiError());
                    }
                    else
                    {
                        Object data = response.get("data");
                        // Only a JSON object, parsed by Gson as LinkedTreeMap, counts as settings;
                        // any other value, such as a plain string, becomes the single failure
                        // message.
                        if(data.getClass().equals(com.google.gson.internal.LinkedTreeMap.class)==false)
                            handler.onFailure(new String[]{String.valueOf(data)});
                        else {
                            // Settings are saved before the optional fields are read, so a
                            // malformed userData block cannot stop the save.
                            Settings.getInstance().save((Map<String,Object>)data);
                            try {
                                // The path is data.userData.media.user_logo.thumbs.great; a
                                // missing level or a wrong type throws, the exception is swallowed
                                // and the stored logo stays unchanged.
                                String logoUrl = (String)((Map<String, Object>)((Map<String, Object>)((Map<String,Object>)((Map<String, Object>)((Map<String, Object>)data).get("userData")).get("media")).get("user_logo")).get("thumbs")).get("great");
                                Settings.getInstance().setUserLogo(logoUrl);
                            }
                            catch(Exception e) {}
                            try {
                                // A missing userData or a non-string output_name is swallowed the
                                // same way, leaving the stored name unchanged.
                                String userName = (String)((Map<String, Object>)((Map<String, Object>)data).get("userData")).get("output_name");
                                Settings.getInstance().setUserName(userName);
                            }
                            catch(Exception e) {}
                            // The user id only decides whether the FCM token is sent; it is not
                            // itself posted. A missing or null id gives "", so nothing is sent.
                            try {
                                String userId = Objects.toString(((Map<String, Object>)((Map<String, Object>)data).get("userData")).get("id"), "");
                                setFcmRegToken(userId);
                            }
                            catch(Exception e) {}
                            // Both handler overloads are called, first with the full response and
                            // then without arguments.
                            handler.onSuccess(response);
                            handler.onSuccess();
                        }
                    }
                }

                // The base handler runs last in every branch, after the caller's handler has been
                // told the result.
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error,
                                  ArrayList<ApiMessage> success) {
                // A transport or HTTP failure always maps to the generic API error, whatever the
                // response holds.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * Unlike init, the language id goes in the body as lang_id, and the new language is marked
     * active only after the returned settings are saved.
     */
    public void changeLanguage(final int langId, final MobileResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("lang_id",langId);
        params.put("is_app",true);
        ApiClient.getInstance().post(changeLanguageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (error.isEmpty() == false) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage e : error) {
                        errors.add(e.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    Settings.getInstance().save((Map<String,Object>)response.get("data"));
                    Languages.getInstance().setActiveLanguage(langId);
                    handler.onSuccess(response);
                    handler.onSuccess();
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error,
                                  ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    /**
     * A request is sent only when both the stored token and userId are non-null and non-empty;
     * only the token is posted, and the default handler ignores the result.
     */
    public void setFcmRegToken(String userId) {
        String regToken = Settings.getInstance().getFcmRegToken();
        if (regToken != null && regToken.equals("")==false && userId != null && userId.equals("")==false) {
            Log.d("MobileApiClient", "setFcmRegToken");

            RequestParams params = new RequestParams();
            params.put("registration_id", regToken);

            ApiClient.getInstance().post(setFcmTokenMethod, params, new ApiResponseHandler());
        }
    }
}

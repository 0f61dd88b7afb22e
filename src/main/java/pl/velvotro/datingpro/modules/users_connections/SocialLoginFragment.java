/*
 * Signs the user in through Google or Facebook and sends the provider's account id, wrapped in a
 * Service, to UsersConnectionsApiClient.login. If the server already knows the account, Base is
 * initialised and MainActivity opens, whether or not initialisation succeeded. If the server asks
 * for registration, the fragment collects profile data into a Bundle and opens AuthActivity in the
 * users_connections module. Each attempt shows the activity's progress indicator, and each outcome
 * handler hides it again. Sign-in screens report back through onActivityResult: the Google request
 * code goes to handleSignInResult, and any other code goes to the Facebook CallbackManager.
 */
package pl.velvotro.datingpro.modules.users_connections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import pl.velvotro.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import pl.velvotro.datingpro.modules.users_connections.models.Service;
import pl.velvotro.datingpro.modules.users_connections.models.services.Facebook;
import pl.velvotro.datingpro.modules.users_connections.models.services.Google;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in attemptGoogleLogin needs a
 * listener for connection failures, and this fragment passes itself.
 */
public class SocialLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener{
    /**
     * onActivityResult compares against this code to tell the Google sign-in result apart; any
     * other request code is handed to the Facebook callback manager.
     */
    final private int RC_GOOGLE_SIGN_IN = 1;
    //google login
    public static GoogleApiClient mGoogleApiClient;
    //facebook login
    private CallbackManager callbackManager;
    private Button googleButton;
    private Button facebookButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Facebook SDK is initialised before the view is built, because the LoginManager calls
        // below and the click handler depend on it.
        FacebookSdk.sdkInitialize(Base.getInstance().getApplicationContext());
        final View view = inflater.inflate(R.layout.social_login_fragment, container, false);
        googleButton = view.findViewById(R.id.google_sign_in);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptGoogleLogin(v);
            }
        });
        facebookButton =  view.findViewById(R.id.facebook_sign_in);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptFacebookLogin(v);
            }
        });
        // A provider whose app id is configured as an empty string is not offered; its button is
        // removed from the layout with GONE.
        if(Base.getInstance().getGoogleAppId().isEmpty())
            googleButton.setVisibility(View.GONE);
        if(Base.getInstance().getFacebookAppId().isEmpty())
            facebookButton.setVisibility(View.GONE);
        // Logging out of Facebook first drops any session left from an earlier login, so the next
        // attempt goes through the login flow again. A failure here is only printed.
        try {
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }
    /**
     * Shows progress, builds the Google client on first use with email, profile and id scopes,
     * then launches the Google sign-in screen. The result comes back through onActivityResult.
     */
    private void attemptGoogleLogin(View view){
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress(true);
        if(mGoogleApiClient == null){
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(view.getContext())
                    .enableAutoManage(getActivity() , this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The intent is started from the fragment rather than the activity, so the result reaches
        // this fragment's onActivityResult with RC_GOOGLE_SIGN_IN.
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }
    /**
     * Starts a Facebook read-permission login and registers a callback that hands the token's user
     * id to the server. The server response leads either to the main screen or to registration
     * with Graph profile data.
     */
    private void attemptFacebookLogin(View view){
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress(true);
        // A fresh manager is created before login starts, so onActivityResult forwards the coming
        // result to the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        // If using in a fragment
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("email", "user_photos", "public_profile")
        );
        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Kept final because the registration branch needs both the token string
                        // and its expiry later, inside the Graph callback.
                        final AccessToken accessToken = loginResult.getAccessToken();
                        // The server decides from the provider id and the user id whether this is
                        // a known account (onSuccess) or a new one (onRegister).
                        Service service = new Service();
                        service.setGID(Facebook.getGid());
                        service.setUserId(accessToken.getUserId());
                        UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
                            @Override
                            public void onSuccess() {
                                // Initialisation runs after a successful server login. Both of its
                                // outcomes open MainActivity; a failure is only recorded as a
                                // tracker event.
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        activity.showProgress(false);
                                        Base.getInstance().startApplicationActivity("MainActivity");
                                    }

                                    @Override
                                    public void onFailure(String[] messages) {
                                        try{
                                            // The activity is fetched again only for analytics.
                                            // Any exception, such as a null activity after the
                                            // fragment detaches, is caught so that tracking cannot
                                            // stop the navigation that follows.
                                            BaseActivity activity = (BaseActivity) getActivity();
                                            activity.mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("Event")
                                                    .setAction("Failure init after facebook registration")
                                                    .build());
                                        }catch (Exception e){e.printStackTrace();}
                                        activity.showProgress(false);
                                        Base.getInstance().startApplicationActivity("MainActivity");
                                    }
                                });

                            }

                            @Override
                            public void onRegister() {
                                // For a new account, a Graph "me" request fetches the profile. Its
                                // callback builds the registration Bundle and opens AuthActivity.
                                GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                                Log.d("Facebook", "FB jsonObject = " + jsonObject.toString());
                                                Bundle parameters = new Bundle();
                                                parameters.putString("service_gid", Facebook.getGid());
                                                parameters.putString("service_token", accessToken.getToken());
                                                // Expiry is stored as epoch milliseconds taken from
                                                // the token's Date.
                                                parameters.putLong("service_token_expires", accessToken.getExpires().getTime());
                                                parameters.putString("service_token_secret", "");
                                                try {
                                                    // The id is read without a has() check. If it is
                                                    // missing, the JSONException skips every field after
                                                    // it, but AuthActivity still opens with the service
                                                    // fields already set.
                                                    parameters.putString("service_user_id", String.valueOf(jsonObject.get("id")));
                                                    if (jsonObject.has("email"))
                                                        parameters.putString("email", String.valueOf(jsonObject.get("email")));
                                                    if (jsonObject.has("gender"))
                                                        parameters.putString("gender", String.valueOf(jsonObject.get("gender")));
                                                    if (jsonObject.has("first_name"))
                                                        parameters.putString("first_name", String.valueOf(jsonObject.get("first_name")));
                                                    // Facebook's last_name is stored under second_name,
                                                    // the same key the Google branch fills.
                                                    if (jsonObject.has("last_name"))
                                                        parameters.putString("second_name", String.valueOf(jsonObject.get("last_name")));
                                                    if (jsonObject.has("birthday"))
                                                        parameters.putString("birth_date", String.valueOf(jsonObject.get("birthday")));
                                                    // location is a nested object, and only its name is
                                                    // copied.
                                                    if (jsonObject.has("location"))
                                                        parameters.putString("location", String.valueOf(((JSONObject) jsonObject.get("location")).get("name")));
                                                    // The icon address is built from the Graph id and
                                                    // asks for the large picture size.
                                                    parameters.putString("icon", "http://graph.facebook.com/" + jsonObject.get("id") + "/picture?type=large");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                activity.showProgress(false);
                                                Base.getInstance().startModuleActivity("users_connections", "AuthActivity", parameters);
                                            }
                                        });
                                try{
                                    BaseActivity activity = (BaseActivity) getActivity();
                                    activity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Event")
                                            .setAction("Facebook registration")
                                            .build());
                                }catch (Exception e){e.printStackTrace();}
                                // The fields parameter limits the response to these profile keys.
                                // executeAsync returns at once, so onCompleted runs after the
                                // tracking event above has been sent.
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,location");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }

                            @Override
                            public void onFailure(String[] messages) {
                                try{
                                    BaseActivity activity = (BaseActivity) getActivity();
                                    activity.mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Event")
                                            .setAction("Failure login after facebook registration")
                                            .build());
                                }catch (Exception e){e.printStackTrace();}
                                    // Messages returned by the server login are shown to the user,
                                    // unlike in the Google failure branch.
                                    activity.showProgress(false);
                                    activity.showMessages(messages);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook login only hides the progress indicator; no message
                        // or tracking event follows.
                        activity.showProgress(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        try{
                            BaseActivity activity = (BaseActivity) getActivity();
                            activity.mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Event")
                                    .setAction("Error facebook registration via callback")
                                    .build());
                        }catch (Exception e){e.printStackTrace();}
                        activity.showProgress(false);
                        // Only a generic "Error" text is shown; the exception's details are not
                        // passed on.
                        activity.showMessages(new String[]{"Error"});
                    }
                }
        );
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }else{
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // activateApp here and deactivateApp in onPause are paired, so Facebook app events track
        // the time this fragment is in the foreground.
        AppEventsLogger.activateApp(getActivity());
    }
    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(getActivity());
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    /**
     * Must be called after onCreateView, because the buttons are assigned there. Each label comes
     * from LanguagePages, with the string resource as the fallback.
     */
    public void setLangs(LanguagePages languagePages){
        googleButton.setText(languagePages.get("login_google",getString(R.string.login_google)));
        facebookButton.setText(languagePages.get("login_faceboot",getString(R.string.login_facebook)));
    }
    /**
     * Turns a Google sign-in result into a server login. A success either opens the main screen
     * or, for a new account, fills a registration Bundle from the Google account; a non-success
     * records a tracking event and hides progress.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        final BaseActivity activity = (BaseActivity) getActivity();
        Log.d("social Logging" , "social Logging = " + result.getStatus());
        if (result.isSuccess()) {
            // Signed in successfully, log in with the Google account.
            final GoogleSignInAccount acct = result.getSignInAccount();
            Service service = new Service();
            service.setGID(Google.getGid());
            // The Google account id plays the same role as the Facebook user id in the Facebook
            // flow.
            service.setUserId(acct.getId());
            UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
                @Override
                public void onSuccess() {
                    // As in the Facebook branch, both outcomes of initialisation open
                    // MainActivity, but here a failure is not tracked.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            activity.showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }

                        @Override
                        public void onFailure(String[] messages) {
                            activity.showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }
                    });
                }

                @Override
                public void onFailure(String[] messages) {
                    try{
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("Failure login after google registration")
                                .build());
                    }catch (Exception e){ e.printStackTrace(); }
                    // The server's messages are not displayed in this branch; only the progress
                    // indicator is hidden.
                    activity.showProgress(false);
                }

                @Override
                public void onRegister() {
                    Bundle parameters = new Bundle();
                    parameters.putString("service_user_id", acct.getId());
                    parameters.putString("service_gid", Google.getGid());
                    // The account id also fills service_token, and the expiry is set to the
                    // current time in milliseconds, because no token is read from the Google
                    // account.
                    parameters.putString("service_token", acct.getId());
                    parameters.putString("service_token_secret", "");
                    parameters.putLong("service_token_expires", (new Date()).getTime());
                    parameters.putString("email", acct.getEmail());
                    // The photo URL can be null, in which case icon is sent as an empty string
                    // instead of being left out.
                    Uri photoUrl = acct.getPhotoUrl();
                    if (photoUrl != null)
                        parameters.putString("icon", photoUrl.toString());
                    else
                        parameters.putString("icon", "");
                    parameters.putString("birth_date", "");
                    parameters.putString("location", "");
                    String name = acct.getDisplayName();
                    // Splits the display name on single spaces. With more than two words, a short
                    // second-to-last word of two characters or fewer is kept with the last word as
                    // the surname. For example, "Ana Lucia Sa" gives first "Ana Lucia" and second
                    // "Sa", while "Ana de Sa" gives first "Ana" and second "de Sa".
                    if (!name.isEmpty()) {
                        String ChunksName[] = name.split(" ");
                        if(ChunksName.length > 2){
                            if(ChunksName[ChunksName.length-2].length() > 2 ) {
                                parameters.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(ChunksName, 0, ChunksName.length - 1)));
                                parameters.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(ChunksName, ChunksName.length - 1, ChunksName.length)));
                            }else{
                                parameters.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(ChunksName, 0, ChunksName.length - 2)));
                                parameters.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(ChunksName, ChunksName.length - 2, ChunksName.length)));
                            }
                        }else if(ChunksName.length == 2){
                            parameters.putString("first_name", ChunksName[0]);
                            parameters.putString("second_name", ChunksName[1]);
                        }else{
                            // A single word becomes first_name and second_name is left unset. An
                            // empty name sets neither key.
                            parameters.putString("first_name", name);
                        }
                    }
                    try{
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("Google registration")
                                .build());
                    }catch (Exception e){ e.printStackTrace(); }
                    activity.showProgress(false);
                    // Progress is hidden before AuthActivity opens, so the registration screen
                    // takes over without a spinner left showing.
                    Base.getInstance().startModuleActivity("users_connections", "AuthActivity", parameters);
                }
            });
        } else {
            // Covers any non-success status, including a cancelled sign-in screen. A separate
            // trackerActivity variable is used so the outer activity stays available for hiding
            // progress.
            try{
                BaseActivity trackerActivity = (BaseActivity) getActivity();
                trackerActivity.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Event")
                        .setAction("Failure registration via Google Sign-In")
                        .build());
            }catch (Exception e){ e.printStackTrace(); }
            activity.showProgress(false);
        }
    }
}

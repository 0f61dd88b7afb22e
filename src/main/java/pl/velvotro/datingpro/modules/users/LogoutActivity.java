/*
 * Logs the signed-in user out and returns the app to the login screen. onCreate saves the user id,
 * then attemptLogout calls the users API. Only on success does it sign out of Google, ask the
 * server to drop the FCM token for that id, cancel notifications, stop the backend, and wipe the
 * stored user data and the auth user. It then queues the start page in History, reinitialises
 * mobile content and opens LoginActivity. On failure the screen stays put and shows the error
 * messages.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.auth.api.Auth;
import com.loopj.android.http.RequestParams;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.MainMenu;
import pl.velvotro.application.models.Settings;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class LogoutActivity extends BaseActivity {

    /**
     * API path that deleteFcmRegToken posts to.
     */
    private static final String deleteFcmTokenMethod = "mobile/deleteFcmRegistrationToken";

    /**
     * Set in onCreate before any clearing, because AuthUser is cleared during logout while
     * deleteFcmRegToken still needs the id; if the value stays empty, deleteFcmRegToken sends
     * nothing.
     */
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Store user id
        userId = String.valueOf(AuthUser.getInstance().load().getId());

        //Attempt logout
        attemptLogout();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_logout;
    }

    @Override
    public void setHistory() {
        //None
    }

    private void attemptLogout() {

        //Progress
        showProgress(true);

        //Call API
        UsersApiClient.getInstance().logout(new UsersResponseHandler() {

            // Runs only after the server accepts the logout. The FCM request reads the saved
            // userId field, so it does not depend on AuthUser, which is cleared further down.
            // History and Base.init come last, so LoginActivity opens on fresh mobile content.
            @Override
            public void onSuccess() {

                //Social logout
                try {
                    // The isConnected check and the try block mean a Google sign-out problem is
                    // only printed and never stops the local cleanup that follows.
                    if (client.isConnected()) {
                        Auth.GoogleSignInApi.signOut(client);
                        Log.d("Logout", "social logout");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Delete FCM reg token from server
                deleteFcmRegToken();

                //Clear all Notifications
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Removes every notification this app has posted, so none belonging to the old
                // session stay visible.
                notificationManager.cancelAll();

                //Stop backend
                BackendManager.getInstance().stop();

                //Clear user data
                Settings.getInstance().clearUserData();

                //Clear authUser
                AuthUser.getInstance().clear();

                //Redirect to start page later pass to Users/Login page
                History.getInstance().add(Base.getInstance().getApplicationPackageName() + ".application.StartActivity", new Bundle());

                //Fetch mobile content
                Base.getInstance().init(new MobileResponseHandler() {

                    // Both init outcomes end in LoginActivity, so a failed content fetch never
                    // leaves the user on this screen; only success also clears the main menu
                    // indicators.
                    @Override
                    public void onSuccess() {

                        //Clear main menu
                        MainMenu.getInstance().clearIndicators();

                        //Redirect to login
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }

                    @Override
                    public void onFailure(String[] messages) {

                        //Redirect to login
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }
                });
            }

            // The server refused or the call failed, and nothing local has been cleared yet, so
            // the user stays signed in and sees the returned messages.
            @Override
            public void onFailure(String[] messages) {

                //Progress status
                showProgress(false);

                //Notify user
                showMessages(messages);
            }
        });
    }

    /**
     * Uses the translated btn_logout text as the toolbar title, with the activity's current title
     * as the fallback value.
     */
    @Override
    protected LanguagePages setLangs() {

        //Set titles
        final LanguagePages languagePages = super.setLangs();

        //Set page title
        getSupportActionBar().setTitle(languagePages.get("btn_logout", getTitle().toString()));

        //Return results
        return languagePages;
    }

    /**
     * Hides every item before delegating to the parent, so no menu action is offered while logout
     * runs.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //Hide all possible items from menu
        for( int i = 0; i<menu.size(); i++ ) {
            menu.getItem(i).setVisible(false);
        }

        //Call parent
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Posts user_id to the delete-token endpoint with a plain ApiResponseHandler, so the result is
     * not acted on here; a null or empty id skips the request entirely.
     */
    public void deleteFcmRegToken() {
        if(userId != null && !userId.equals("")) {
            Log.d("LogoutActivity", "deleteFcmRegToken");
            //Fetch data
            RequestParams params = new RequestParams();
            params.put("user_id", userId);

            //Call API
            pl.velvotro.api.ApiClient.getInstance().post(deleteFcmTokenMethod, params, new ApiResponseHandler());
        }
    }

}

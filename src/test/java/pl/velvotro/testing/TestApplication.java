package pl.velvotro.testing;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;

import com.loopj.android.http.AsyncHttpClient;

import pl.velvotro.api.ApiClient;
import pl.velvotro.datingpro.application.ApplicationDating;
import stubserver.StubServer;

/**
 * The application as the tests run it: the stub server is up and empty of earlier tests' data,
 * and the app's singletons start anew, before ApplicationDating starts.
 */
public class TestApplication extends ApplicationDating {
    private static final String[] SINGLETONS = {
            "pl.velvotro.api.ApiClient", "pl.velvotro.backend.api.BackendApiClient", "pl.velvotro.backend.models.BackendManager",
            "pl.velvotro.application.models.DefaultObservable", "pl.velvotro.application.models.History",
            "pl.velvotro.application.models.Language", "pl.velvotro.application.models.LanguagePages",
            "pl.velvotro.application.models.Languages", "pl.velvotro.application.models.MainMenu",
            "pl.velvotro.application.models.Messages", "pl.velvotro.application.models.Notifications",
            "pl.velvotro.application.models.Settings", "pl.velvotro.application.models.UserTypes",
            "pl.velvotro.datingpro.application.AnalyticsTrackers", "pl.velvotro.datingpro.modules.users.models.AuthUser",
            "pl.velvotro.datingpro.modules.countries.api.CountriesApiClient", "pl.velvotro.datingpro.modules.im.api.ImApiClient",
            "pl.velvotro.datingpro.modules.like_me.api.LikeMeApiClient", "pl.velvotro.datingpro.modules.media.api.LikesApiClient",
            "pl.velvotro.datingpro.modules.media.api.MediaApiClient", "pl.velvotro.datingpro.modules.packages.api.PackagesApiClient",
            "pl.velvotro.datingpro.modules.payments.api.PaymentsApiClient", "pl.velvotro.datingpro.modules.services.api.ServicesApiClient",
            "pl.velvotro.datingpro.modules.spam.api.SpamApiClient", "pl.velvotro.datingpro.modules.users.api.UsersApiClient",
            "pl.velvotro.datingpro.modules.users_connections.api.UsersConnectionsApiClient",
            "pl.velvotro.datingpro.modules.users_connections.models.UsersConnections",
            "android.support.design.widget.SnackbarManager"};

    @Override
    public void onCreate() {
        for (String name : SINGLETONS) {
            resetSingleton(name);
        }
        clearSettings();
        StubServer.start().reset();
        super.onCreate();
    }

    /**
     * The settings database outlives a test here; its rows are emptied rather than the file deleted,
     * which stays safe should a connection still be open.
     */
    private void clearSettings() {
        SQLiteDatabase db = openOrCreateDatabase("settings.db", MODE_PRIVATE, null);
        try {
            db.delete("settings", null, null);
        } catch (SQLiteException e) {
            // no table yet
        } finally {
            db.close();
        }
    }

    /** The stub server listens on the port that the build gives (-Dstub.port), 8089 by default. */
    @Override
    public void setApiUrl(String apiUrl) {
        super.setApiUrl(apiUrl.replace(":8089/", ":" + Integer.getInteger("stub.port", 8089) + "/"));
    }

    /**
     * Called after each test: waits until its requests still in flight have ended (the cancel only
     * reaches requests tied to a Context, which the app's are not), so no answer reaches the main
     * looper after Robolectric clears it and answers into the next test.
     */
    static void endRequests() {
        try {
            Field instance = ApiClient.class.getDeclaredField("instance");
            Field client = ApiClient.class.getDeclaredField("asyncClient");
            instance.setAccessible(true);
            client.setAccessible(true);
            Object api = instance.get(null);
            if (api != null) {
                AsyncHttpClient http = (AsyncHttpClient) client.get(api);
                http.cancelAllRequests(true);
                long end = System.currentTimeMillis() + 5000;
                while (((ThreadPoolExecutor) http.getThreadPool()).getActiveCount() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetSingleton(String name) {
        try {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ClassNotFoundException e) {
            // not in the build yet
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

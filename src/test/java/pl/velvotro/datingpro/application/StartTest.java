/*
 * Runs the app's start-up against the stub server and checks what follows from it: the guest start
 * screen and its language link, switching texts by picking a language, screens dropping their
 * observers when destroyed, the connect and error screens opened by failed API calls, permission
 * checks on replies, a token obtained after server downtime, null message fields, and settings
 * that switch modules and languages off. Most tests call waitForStart first, so singletons such as
 * LanguagePages, Languages and Settings hold the server's data before any screen is shown.
 */
package pl.velvotro.datingpro.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.ConnectActivity;
import pl.velvotro.application.ErrorActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.MainMenu;
import pl.velvotro.application.models.Languages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.testing.AppTest;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void guestStartShowsTheServersTexts() {
        waitForStart();
        // With no account signed in, the start screen is shown in its guest form.
        assertFalse(Settings.isUserLogin());

        StartActivity start = show(StartActivity.class, null);

        // The list is printed in each failure message, so a missing text shows what the screen
        // held instead.
        List<String> texts = texts(start);
        assertTrue(texts.toString(), texts.contains("Sign up"));
        assertTrue(texts.toString(), texts.contains("SIGN IN"));
        assertTrue(texts.toString(), texts.contains("Change language"));

        // The language link only starts LanguageActivity; getNextStartedActivity reads that intent
        // without running the screen.
        start.findViewById(R.id.language).performClick();
        assertEquals(LanguageActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingALanguageShowsItsTexts() {
        waitForStart();
        LanguageActivity activity = show(LanguageActivity.class, null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.languages_list);
        // A RecyclerView creates no child rows until it is measured and laid out; without these
        // two calls getChildCount below stays 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getItemCount());

        // -1 marks not found, so the assertTrue below fails with its message when no row reads
        // Polski.
        int polish = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Polski".equals(((TextView) list.getChildAt(i).findViewById(R.id.language_name)).getText().toString())) {
                polish = i;
            }
        }
        assertTrue("Polish is offered", polish >= 0);
        list.getChildAt(polish).findViewById(R.id.language_item).performClick();

        // The click starts an asynchronous fetch of the Polish pages, so the test polls
        // LanguagePages rather than checking at once.
        waitFor("Polish texts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Zarejestruj się".equals(LanguagePages.getInstance().get("btn_register"));
            }
        });
        // A start screen built after the switch reads the new texts.
        StartActivity start = show(StartActivity.class, null);
        assertTrue(texts(start).contains("Zarejestruj się"));
    }

    @Test
    public void aClosedLanguageScreenNoLongerWatchesTheLanguages() {
        waitForStart();
        // Comparing with the count taken before the screen exists keeps the check independent of
        // observers held elsewhere: the screen must remove exactly what it added.
        int watching = Languages.getInstance().countObservers();
        ActivityController<LanguageActivity> languages = Robolectric.buildActivity(LanguageActivity.class).setup();
        languages.pause().stop().destroy();
        assertEquals(watching, Languages.getInstance().countObservers());
    }

    @Test
    public void noConnectionOpensConnectAndItsButtonLeadsHome() {
        waitForStart();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        // An API call made offline is expected to bring up ConnectActivity; started returns that
        // screen so its button can be pressed.
        ApiClient.getInstance().post("users/search", new RequestParams(), new ApiResponseHandler());
        ConnectActivity connect = started(ConnectActivity.class);

        connect.findViewById(pl.velvotro.application.R.id.btConnect).performClick();
        // Still offline, the retry button must start nothing.
        assertEquals(null, shadowOf(connect).getNextStartedActivity());

        // A connected Wi-Fi network makes the next press of the same button go to MainActivity.
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        connect.findViewById(pl.velvotro.application.R.id.btConnect).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notFoundOpensErrorAndItsButtonLeadsHome() {
        waitForStart();
        // A method the stub server does not know gets a not-found reply, which opens
        // ErrorActivity.
        ApiClient.getInstance().post("no/such/method", new RequestParams(), new ApiResponseHandler());
        ErrorActivity error = started(ErrorActivity.class);

        error.findViewById(pl.velvotro.application.R.id.btBack).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessDeniedShowsTheMessageAndStopsTheReply() {
        // Needs no start-up: checkPermissions only looks at the reply map, passing one without
        // access_denied and failing one with it, whose text is then queued in Messages.
        Map<String, Object> allowed = new HashMap<>();
        allowed.put("data", Collections.emptyMap());
        assertTrue(Base.getInstance().checkPermissions(allowed));

        Map<String, Object> denied = new HashMap<>();
        denied.put("access_denied", "Your membership has no access to this page");
        assertFalse(Base.getInstance().checkPermissions(denied));
        assertArrayEquals(new String[]{"Your membership has no access to this page"}, Messages.getInstance().get());
    }

    @Test
    public void aStartAfterTheServerWasDownGetsAToken() {
        waitForStart();
        // Stopping the server and clearing the saved token sets up a first init that cannot
        // succeed.
        server().stop();
        ApiClient.getInstance().saveToken("");
        Base.getInstance().init(new MobileResponseHandler());
        // The token requests fail (no answer at all) while the server is down.
        final long back = System.currentTimeMillis() + 1000;
        waitFor("a second without the server", () -> System.currentTimeMillis() > back);
        StubServer.start();
        // A one-element array lets the anonymous handler, which may only capture effectively final
        // locals, report success back to the test.
        final boolean[] done = new boolean[1];
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        // Passes only if this second init reaches onSuccess with the server up, i.e. a token is
        // obtained after the earlier failures.
        waitFor("mobile/init", () -> done[0]);
    }

    @Test
    public void nullMessagesInAReplyAreNoMessages() {
        // Gson turns the JSON nulls into null map values for errors and success.
        Map<String, Object> reply = new Gson().fromJson("{\"data\":{},\"errors\":null,\"success\":null}", TreeMap.class);
        // -1 stays if the three-argument onSuccess is never called, so that case fails the check;
        // 0 means both lists arrived empty rather than null.
        final int[] messages = {-1};
        new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                messages[0] = errors.size() + successes.size();
            }
        }.onSuccess(reply);
        assertEquals(0, messages[0]);
    }

    @Test
    public void falseForModulesAndLanguagesClearsThem() {
        waitForStart();
        assertTrue(Base.getActiveModules().length > 0);
        Map<String, Object> data = new HashMap<>();
        // false in place of the module and language data must empty both, not leave the old
        // values.
        data.put("modules", false);
        data.put("languages", false);
        Settings.getInstance().save(data);

        assertEquals(0, Base.getActiveModules().length);
        LanguageActivity activity = show(LanguageActivity.class, null);
        // A language screen built afterwards has no rows.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.languages_list)).getAdapter().getItemCount());
    }

    @Test
    public void aClosedScreenNoLongerObservesTextsAndMenu() {
        waitForStart();
        // Counts taken before the screen is built, so after setup and destroy both totals must be
        // back where they were.
        int texts = LanguagePages.getInstance().countObservers();
        int menu = MainMenu.getInstance().countObservers();
        Robolectric.buildActivity(StartActivity.class).setup().destroy();
        assertEquals(texts, LanguagePages.getInstance().countObservers());
        assertEquals(menu, MainMenu.getInstance().countObservers());
    }
}

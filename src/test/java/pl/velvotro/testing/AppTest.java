package pl.velvotro.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs as TestApplication against the stub server on this
 * machine; the helpers run the main looper while the app waits for the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public abstract class AppTest {
    private static final long TIMEOUT_MS = 15000;

    @After
    public void endRequests() {
        TestApplication.endRequests();
    }

    protected StubServer server() {
        return StubServer.get();
    }

    /** Runs the main looper until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app has started an activity of this class and returns the intent. */
    protected Intent startedIntent(final Class<?> type) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits until the app has started an activity of this class, then creates and shows it. */
    protected <T extends Activity> T started(Class<T> type) {
        return show(type, startedIntent(type));
    }

    /** Creates and shows an activity as the system would for this intent. */
    protected <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits for the app's start (token and mobile/init) to finish. */
    protected void waitForInit() {
        final boolean[] done = new boolean[1];
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        waitFor("mobile/init", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Waits for the app's own start (guest token and mobile/init) to end. */
    protected void waitForStart() {
        waitFor("the app's start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LanguagePages.getInstance().get("btn_register", null) != null;
            }
        });
    }

    /**
     * Signs in as the login screen does, once the app's start has ended: get_token with the
     * credentials, then mobile/init.
     */
    protected void signIn(String email, String password) {
        waitForStart();
        final boolean[] done = new boolean[1];
        ApiClient.getInstance().requestToken(email, password, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                done[0] = true;
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> successes) {
                done[0] = true;
            }
        });
        waitFor("get_token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        waitForInit();
    }

    /**
     * Once the list's first page is shown, the server no longer knows the app's token, as when a
     * session expires, and the footer's "more" is tapped twice: the list's item counts (footer
     * included) after each tap.
     */
    protected List<Integer> moreTwiceAfterTheSessionExpires(final RecyclerView list) {
        final RecyclerView.Adapter<?> adapter = list.getAdapter();
        waitFor("the first page", () -> adapter.getItemCount() > 1);
        ApiClient.getInstance().setToken("expired");
        List<Integer> counts = new ArrayList<>();
        for (int tap = 0; tap < 2; tap++) {
            final int before = adapter.getItemCount();
            RecyclerView.ViewHolder footer = adapter.createViewHolder(list, adapter.getItemViewType(before - 1));
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter).bindViewHolder(footer, before - 1);
            footer.itemView.findViewById(R.id.btMore).performClick();
            waitFor("the next page", () -> adapter.getItemCount() != before);
            counts.add(adapter.getItemCount());
        }
        return counts;
    }

    /** The texts of every visible TextView (and Button) under the view. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collectTexts(view, result);
        return result;
    }

    protected static List<String> texts(Activity activity) {
        assertNotNull(activity);
        return texts(activity.getWindow().getDecorView());
    }

    private static void collectTexts(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), result);
            }
        }
    }
}

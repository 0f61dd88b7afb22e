package pl.velvotro.datingpro.modules.users_payments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.testing.AppTest;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the account, services, packages and memberships tests. */
public abstract class PaymentScreens extends AppTest {

    /**
     * Forgets the snackbars of other tests: the support library's SnackbarManager outlives a test's main
     * looper, so a snackbar left on screen would hold back every later one.
     */
    @Before
    @After
    public void forgetSnackbars() throws Exception {
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /**
     * Signs in, then starts the app's polling as MainActivity does after sign-in and lets its balance poll
     * (start/backend, every 10 s) bring the server's balance.
     */
    @Override
    protected void signIn(String email, String password) {
        super.signIn(email, password);
        BackendManager.getInstance().start();
        final double balance = server().store().byEmail(email).balance;
        waitFor("the balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return AuthUser.getInstance().getAccount() == balance;
            }
        });
    }

    /** Lays the list out and returns its last row that shows the text; none while the list is hidden (loading). */
    protected View row(RecyclerView list, String text) {
        if (!list.isShown()) {
            return null;
        }
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the list shows a row with the text. */
    protected View waitForRow(final RecyclerView list, final String text) {
        waitFor("a row with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, text) != null;
            }
        });
        return row(list, text);
    }

    /** Taps the positive button of the dialog on screen. */
    protected void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}

/*
 * Checks the report screen against a stub spam endpoint. The report helper opens SpamActivity with
 * the extras a caller would pass and waits until the reason spinner holds its three reasons. Each
 * test then picks a reason, types or omits a message, and presses send. A sent report is checked
 * through the queued app message and through the fields the stub recorded. A photo report with no
 * message must show an error on screen and leave the stub's report list empty.
 */
package pl.velvotro.datingpro.modules.spam;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.SpamEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SpamTest extends AppTest {

    private SpamEndpoints spam() {
        return server().module(SpamEndpoints.class);
    }

    /** SpamActivity with the extras its caller sets, once the reasons are in the spinner. */
    private SpamActivity report(Intent extras) {
        // setClass gives the intent an explicit SpamActivity component, with the application as
        // context, while keeping the caller's extras.
        extras.setClass(RuntimeEnvironment.getApplication(), SpamActivity.class);
        SpamActivity activity = show(SpamActivity.class, extras);
        final Spinner reasons = (Spinner) activity.findViewById(R.id.reason);
        waitFor("the reasons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition holds only when the adapter has exactly 3 items, so a different
                // number of reasons from the stub means the wait is never met.
                return reasons.getAdapter() != null && reasons.getAdapter().getCount() == 3;
            }
        });
        return activity;
    }

    @Test
    public void aUserIsReportedWithThePickedReason() {
        signIn("anna@example.com", "secret1");
        SpamActivity activity = report(new Intent().putExtra("type_gid", "users_object").putExtra("object_id", 2));
        Spinner reasons = (Spinner) activity.findViewById(R.id.reason);
        // The item at position 1 is "Offensive content", yet the report below carries reasonId 2,
        // so the id sent is not the spinner position itself.
        assertEquals("Offensive content", reasons.getAdapter().getItem(1));

        reasons.setSelection(1);
        ((EditText) activity.findViewById(R.id.message)).setText("Rude messages");
        activity.findViewById(R.id.send_report_button).performClick();

        // A one-element array lets the anonymous Callable, which can only capture effectively
        // final locals, hand back the messages it read.
        final String[][] queued = new String[1][];
        waitFor("the server's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                queued[0] = Messages.getInstance().get();
                return queued[0].length > 0;
            }
        });
        // The list comparison requires this to be the only queued message, not just one of them.
        assertEquals(Arrays.asList("Thank you, your report has been sent"), Arrays.asList(queued[0]));
        SpamEndpoints.Report sent = spam().reports().get(0);
        assertEquals("users_object", sent.typeGid);
        assertEquals(2, sent.objectId);
        assertEquals(2, sent.reasonId);
        assertEquals("Rude messages", sent.message);
    }

    @Test
    public void aPhotoReportWithNoMessageShowsTheError() {
        signIn("anna@example.com", "secret1");
        final SpamActivity activity = report(new Intent().putExtra("type_gid", "media_object").putExtra("object_id", 5)
                .putExtra("user_id", 2).putExtra("user_name", "TomB"));

        // Send is pressed with the message field left empty; the extra user_id and user_name mark
        // a photo owned by TomB.
        activity.findViewById(R.id.send_report_button).performClick();

        waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains("Please write a message");
            }
        });
        // The empty list shows that the stub recorded no report for the rejected form.
        assertTrue(spam().reports().isEmpty());
    }
}

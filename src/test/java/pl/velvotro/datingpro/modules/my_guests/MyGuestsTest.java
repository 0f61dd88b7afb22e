/*
 * Tests the guests list of a profile, which shows visitors page by page in a RecyclerView ending
 * with a footer that holds a more button. The test records eleven visits to user 1 on the server,
 * signs in and waits for laid-out children. The first page must show ten cards and the footer, and
 * tapping more must add the remaining visitor and hide the button.
 */
package pl.velvotro.datingpro.modules.my_guests;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.MyGuestsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyGuestsTest extends AppTest {

    /** Lays the list out and waits until it shows this many items (cards and the footer). */
    private void waitForItems(final RecyclerView list, final int items) {
        waitFor(items + " items", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measuring and laying out by hand at 480 by 8000 on each check gives the list
                // room to place all its children, so getChildCount counts every card and the
                // footer.
                list.measure(0, 0);
                list.layout(0, 0, 480, 8000);
                return list.getChildCount() == items;
            }
        });
    }

    @Test
    public void theVisitorsOfTheProfileShowPageByPage() {
        MyGuestsEndpoints guests = server().module(MyGuestsEndpoints.class);
        // The visit from user 2 comes first, then ten newly registered guests. The newest visitor
        // shows first, so Guest9 heads the list and user 2 only appears on the second page.
        guests.visit(2, 1);
        for (int i = 0; i < 10; i++) {
            guests.visit(server().store().register("guest" + i + "@example.com", "secret", "Guest" + i, "male", "1990-01-01").id, 1);
        }
        signIn("anna@example.com", "secret1");
        MyGuestsActivity activity = show(MyGuestsActivity.class, null);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.guests_list_rv);

        waitForItems(list, 11);
        assertTrue(texts(list.getChildAt(0)).contains("Guest9"));
        View more = list.getChildAt(10).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();

        // Twelve children means eleven cards and the footer, whose button is gone now that no
        // visitors remain.
        waitForItems(list, 12);
        List<String> tom = texts(list.getChildAt(10));
        assertTrue(tom.toString(), tom.contains("TomB"));
        assertTrue(tom.toString(), tom.get(tom.size() - 1).startsWith("Kraków, "));
        assertEquals(View.GONE, list.getChildAt(11).findViewById(R.id.btMore).getVisibility());
    }
}

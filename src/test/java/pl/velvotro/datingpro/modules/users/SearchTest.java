/*
 * Checks SearchActivity. One test turns the form's choices into a JSON "filters" extra on the
 * MainActivity intent; the other shows that destroying the screen removes its observer from the
 * UserTypes singleton.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.models.UserTypes;
import pl.velvotro.datingpro.application.MainActivity;
import pl.velvotro.testing.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    @Test
    public void searchOpensTheListWithTheFilters() {
        waitForInit();
        signIn("anna@example.com", "secret1");
        SearchActivity search = show(SearchActivity.class, null);

        ((RadioGroup) search.findViewById(R.id.looking_for)).findViewWithTag("female").performClick();
        ((EditText) search.findViewById(R.id.etAgeFrom)).setText("25");
        ((EditText) search.findViewById(R.id.etAgeTo)).setText("");
        ((Switch) search.findViewById(R.id.swOnlineStatus)).setChecked(true);
        // The chosen type, a minimum age of 25, a blank maximum age and the online switch are all
        // set before the search is sent.
        search.findViewById(R.id.btSearch).performClick();

        Intent main = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The blank maximum age is left out of the filters, and the checked switch becomes "1";
        // the extra is parsed back into a map, so key order plays no part.
        Map<String, String> expected = new HashMap<>();
        expected.put("user_type", "female");
        expected.put("age_min", "25");
        expected.put("online_status", "1");
        assertEquals(expected, new Gson().fromJson(main.getStringExtra("filters"), HashMap.class));
    }

    @Test
    public void aClosedSearchNoLongerObservesTheUserTypes() {
        waitForInit();
        // The count is taken after init, so the comparison measures only what the activity adds in
        // setup and removes in destroy.
        int observers = UserTypes.getInstance().countObservers();
        Robolectric.buildActivity(SearchActivity.class).setup().destroy();
        assertEquals(observers, UserTypes.getInstance().countObservers());
    }
}

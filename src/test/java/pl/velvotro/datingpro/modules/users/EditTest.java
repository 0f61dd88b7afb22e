/*
 * Robolectric tests of the profile editor: each signs in as the seeded account whose stub-server
 * record has id 1, opens EditActivity on the personal data form or on a named section, edits its
 * views and checks what the server stored or which message appeared. Screen contents arrive
 * asynchronously, so the helpers poll with waitFor callables instead of reading views at once. The
 * test account's data lives in server().store() and is changed in place by saves, which is why a
 * test can hold one Account object and poll its fields. Two tests need no screen: one counts
 * observers on the AuthUser and UserTypes singletons, one builds a select field straight from a
 * map.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.application.fieldeditor.BaseField;
import pl.velvotro.application.fieldeditor.FieldFabric;
import pl.velvotro.application.fieldeditor.types.CheckboxField;
import pl.velvotro.application.fieldeditor.types.SelectField;
import pl.velvotro.application.fieldeditor.types.TextField;
import pl.velvotro.application.fieldeditor.types.TextareaField;
import pl.velvotro.application.models.UserTypes;
import pl.velvotro.datingpro.modules.users.adapters.EditAdapter;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.modules.ProfilesEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditTest extends AppTest {

    private void signInAsAnna() {
        // Earlier snackbars are cleared and the app's start is awaited before signing in; the
        // tests then find their own messages through texts().
        Screens.clearSnackbars();
        waitForInit();
        signIn("anna@example.com", "secret1");
    }

    private EditActivity openSection(String code, String name) {
        // The section code and name go in as extras; the personalDataIsSaved test shows the editor
        // with no intent at all and gets the personal data form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        intent.putExtra("sectionCode", code);
        intent.putExtra("sectionName", name);
        final EditActivity edit = show(EditActivity.class, intent);
        // The tests below find the save button in a row after the field rows, so more than one
        // item means at least one field row has joined it.
        waitFor("the fields of " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fields(edit).getAdapter().getItemCount() > 1;
            }
        });
        return edit;
    }

    private static RecyclerView fields(EditActivity edit) {
        return Screens.list(edit, R.id.sections);
    }

    private void waitForText(final EditActivity edit, final String text) {
        // texts() returns a list, so contains matches only a whole displayed text, not a substring
        // of one.
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(edit).contains(text);
            }
        });
    }

    /** Picks an entry of the location's spinner once the server's list is in it. */
    private void pick(EditActivity edit, int id, final String name) {
        final Spinner spinner = (Spinner) edit.findViewById(id);
        // The city list fills in from the server after the spinner appears. A position above 0 is
        // required, so the wait ends only once the name shows up after the first entry.
        waitFor(name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner.getVisibility() == View.VISIBLE && position(spinner, name) > 0;
            }
        });
        spinner.setSelection(position(spinner, name));
        // The main looper is advanced by 100 ms so that work posted by the selection change runs
        // before the caller saves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int position(Spinner spinner, String name) {
        // The adapter may still be null while the list loads; the loop then ends at once and -1
        // comes back. An item matches only if it equals the name, so adapters holding objects
        // other than strings never match.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void personalDataIsSaved() {
        signInAsAnna();
        // No intent extras: the editor opens the personal data form.
        EditActivity edit = show(EditActivity.class, null);
        EditText nickname = (EditText) edit.findViewById(R.id.username);
        assertEquals("AnnaK", nickname.getText().toString());

        // "Ann" has 3 characters, under the 5 that the validation message demands, so the save
        // must be refused and the server's nickname stays "AnnaK".
        nickname.setText("Ann");
        edit.findViewById(R.id.bt_save).performClick();
        // Idling the looper lets the click's validation message reach the screen before texts()
        // reads it.
        shadowOf(edit.getMainLooper()).idle();
        assertTrue(texts(edit).contains("The nickname needs at least 5 characters"));
        assertEquals("AnnaK", server().store().byId(1).nickname);

        nickname.setText("AnnaNowak");
        ((EditText) edit.findViewById(R.id.fname)).setText("Ania");
        ((EditText) edit.findViewById(R.id.etAgeFrom)).setText("");
        ((EditText) edit.findViewById(R.id.etAgeTo)).setText("45");
        RadioGroup lookingFor = (RadioGroup) edit.findViewById(R.id.looking_for);
        // The radio button is found by its tag, and that tag is what ends up in lookingUserType.
        lookingFor.findViewWithTag("female").performClick();
        pick(edit, R.id.spCity, "Radom");
        edit.findViewById(R.id.bt_save).performClick();

        final Account anna = server().store().byId(1);
        // Saving is asynchronous; the nickname is polled on the same Account object, which works
        // because the server updates it in place.
        waitFor("the saved nickname", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "AnnaNowak".equals(anna.nickname);
            }
        });
        assertEquals("Ania", anna.profile.get("fname"));
        assertEquals(28, anna.profile.get("age_min"));
        assertEquals(45, anna.profile.get("age_max"));
        assertEquals("female", anna.lookingUserType);
        assertEquals(4, anna.idCity);
        assertEquals("Radom, Mazowieckie, Poland", anna.location);
    }

    @Test
    public void aRecycledRowWritesOnlyIntoItsNewField() {
        signInAsAnna();
        EditActivity edit = openSection("about", "About me");
        EditAdapter adapter = (EditAdapter) fields(edit).getAdapter();
        BaseField[] values = {new TextField().setValue("Architect"), new TextField().setValue("Warsaw"),
                new TextareaField().setValue("Walks"), new TextareaField().setValue("Books"),
                new CheckboxField().setValue(true), new CheckboxField().setValue(false)};
        // Six fields of three types replace the section's contents: two text, two textarea, two
        // checkbox.
        adapter.setData("about", values);
        // One row shows each field in turn, as when it scrolls out and comes back for another.
        EditAdapter.ViewHolder row = adapter.createViewHolder(fields(edit), adapter.getItemViewType(0));
        // The same holder, created for item 0's view type, is bound to every position.
        for (int i = 0; i < values.length; i++) {
            adapter.bindViewHolder(row, i);
        }
        List<Object> saved = new ArrayList<>();
        for (BaseField field : values) {
            saved.add(field.getValue());
        }
        assertEquals(Arrays.<Object>asList("Architect", "Warsaw", "Walks", "Books", true, false), saved);
    }

    @Test
    public void aClosedEditorNoLongerObservesTheUser() {
        signInAsAnna();
        // Observer counts are taken after sign-in, so only what the editor itself registers is
        // measured.
        int users = AuthUser.getInstance().countObservers();
        int types = UserTypes.getInstance().countObservers();
        // setup() drives the activity through creation to a visible state and destroy() ends it;
        // both singletons must lose every observer the editor added.
        Robolectric.buildActivity(EditActivity.class).setup().destroy();
        assertEquals(users, AuthUser.getInstance().countObservers());
        assertEquals(types, UserTypes.getInstance().countObservers());
    }

    @Test
    public void aSelectFieldWithoutValueIntTakesTheKeyOfItsLabel() throws Exception {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("1", "Green");
        options.put("2", "Blue");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("field_type", "select");
        data.put("value", "Blue");
        data.put("options", Collections.singletonMap("option", options));
        assertEquals(2, ((SelectField) FieldFabric.loadField(data)).getCode());
    }

    @Test
    public void sectionFieldsAreSaved() {
        signInAsAnna();
        EditActivity edit = openSection("interests", "Interests");
        RecyclerView fields = fields(edit);
        List<String> texts = texts(fields);
        // The section opens with Travel and Books chosen among the hobbies and the pets switch on.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hobbies", "Travel, Books", "Has pets")));

        View hobbies = fields.getChildAt(0);
        hobbies.findViewById(R.id.multiselect).performClick();
        shadowOf(edit.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each item click toggles one entry of the multiselect dialog; starting from Travel and
        // Books, the two clicks leave Music and Travel, which the server stores as keys "1" and
        // "3".
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(edit.getMainLooper()).idle();
        assertEquals("Music, Travel", ((TextView) hobbies.findViewById(R.id.multiselect)).getText().toString());
        ((Switch) fields.getChildAt(1).findViewById(R.id.checkbox)).performClick();
        // The third row holds the section's save button.
        fields.getChildAt(2).findViewById(R.id.save).performClick();

        waitForText(edit, "The section was saved");
        ProfilesEndpoints profiles = server().module(ProfilesEndpoints.class);
        assertEquals(Arrays.asList("1", "3"), profiles.value(1, "hobbies"));
        assertEquals(false, profiles.value(1, "pets"));
        // A successful save goes on to MyProfileActivity.
        assertEquals(MyProfileActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooLongFieldIsRefused() {
        signInAsAnna();
        EditActivity edit = openSection("about", "About me");
        EditText job = (EditText) fields(edit).getChildAt(0).findViewById(R.id.text);
        assertEquals("Architect", job.getText().toString());

        job.setText("Architect of very large and very old buildings in Warsaw");
        // In this section the save button sits in the fourth row.
        fields(edit).getChildAt(3).findViewById(R.id.save).performClick();

        waitForText(edit, "Job: at most 50 characters");
        assertEquals("Architect", server().module(ProfilesEndpoints.class).value(1, "job"));
    }
}

/*
 * Lists the editable fields of one profile section as rows, one per BaseField, followed by a
 * single Save row at the last position. setData supplies the section name and the field array. For
 * each reused row, onBindViewHolder hides all five editors, shows the one matching the field's
 * class and attaches a listener that writes every user change straight into that BaseField object.
 * The Save row sends the same array to UsersApiClient.saveSection, so the field objects themselves
 * hold the unsaved edits. The adapter observes the signed-in user and rebinds all rows when it
 * changes, until clearData unregisters it.
 */
package pl.velvotro.datingpro.modules.users.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.dialog.MultiselectFragment;
import pl.velvotro.application.fieldeditor.BaseField;
import pl.velvotro.application.fieldeditor.types.CheckboxField;
import pl.velvotro.application.fieldeditor.types.MultiselectField;
import pl.velvotro.application.fieldeditor.types.SelectField;
import pl.velvotro.application.fieldeditor.types.TextField;
import pl.velvotro.application.fieldeditor.types.TextareaField;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users.R;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Basic data adapter for edit fields
 */
public class EditAdapter extends RecyclerView.Adapter<EditAdapter.ViewHolder> implements Observer {

    private final int TYPE_SECTION = 1;
    private final int TYPE_FIELD = 2;
    private final int TYPE_SAVE = 3;

    /**
     * The signed-in user from AuthUser; its id is the one passed to saveSection, and clearData
     * sets it to null.
     */
    private User mUser;
    private String mSection;
    /**
     * Starts empty, so before setData the list holds just the Save row; the row listeners edit
     * this same array in place and the Save row then sends it.
     */
    private BaseField[] mFields = new BaseField[] {};
    private BaseActivity activity;

    /**
     * Create data adapter for edit fields
     */
    public EditAdapter(BaseActivity activity){
        this.activity = activity;

        // Registering here means every notification from the user object reaches update and
        // redraws all rows; clearData is the matching unregister.
        mUser = AuthUser.getInstance();
        mUser.addObserver(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        ViewHolder vh = null;

        // Each type inflates its own layout; the holder's constructor looks up the child views
        // once, so binding only has to toggle them.
        switch (viewType) {
            case TYPE_SECTION:
                vh = new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_section, parent, false));
                break;

            case TYPE_FIELD:
                vh = new FieldViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_field, parent, false));
                break;

            case TYPE_SAVE:
                vh = new SaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_save, parent, false));
                break;

            default:
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position){
        // The Save row sits at index mFields.length, one past the last field, as set by
        // getItemCount and getItemViewType.
        if (position == mFields.length) {
            SaveViewHolder mHolder = (SaveViewHolder) holder;

            mHolder.mSave.setText(LanguagePages.getInstance().get("btn_save", mHolder.mSave.getContext().getString(R.string.btn_save)));
            mHolder.mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener reads mSection and mFields at click time, so whatever the last
                    // setData supplied is what gets saved. On failure the errors array is shown as
                    // messages; on success the user is sent to MyProfileActivity.
                    UsersApiClient.getInstance().saveSection(mUser.getId(), mSection, mFields, new UsersResponseHandler() {
                        @Override
                        public void onSuccess() {
                            // showMessage, back
                            activity.showMessage(activity.getString(R.string.section_saved));
                            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            activity.showProgress(false);
                            activity.showMessages(errors);
                        }
                    });
                }
            });
        } else {
            final FieldViewHolder mHolder = (FieldViewHolder) holder;

            mHolder.mName.setText(mFields[position].getName());
            // A null or empty name hides the label, so the editor takes the row without a blank
            // caption.
            if (mFields[position].getName() != null && !mFields[position].getName().isEmpty())
                mHolder.mName.setVisibility(View.VISIBLE);
            else
                mHolder.mName.setVisibility(View.GONE);
            // A recycled row may still show the editor of a different field type, so all five are
            // hidden before one is made visible again.
            mHolder.mText.setVisibility(View.GONE);
            mHolder.mTextarea.setVisibility(View.GONE);
            mHolder.mSelect.setVisibility(View.GONE);
            mHolder.mMultiselect.setVisibility(View.GONE);
            mHolder.mCheckbox.setVisibility(View.GONE);
            // The listeners of the field it showed before are taken off too, so setting this
            // field's text or state below writes nothing into that earlier field.
            mHolder.mText.removeTextChangedListener(mHolder.mWatcher);
            mHolder.mTextarea.removeTextChangedListener(mHolder.mWatcher);
            mHolder.mCheckbox.setOnCheckedChangeListener(null);

            // Only the first matching branch runs; a field of none of these classes leaves the row
            // showing only its name label, if any.
            if (mFields[position] instanceof SelectField) {
                final SelectField field = (SelectField) mFields[position];
                int value = field.getCode();
                ArrayList<String> options = new ArrayList<>();
                // Spinner index 0 is a "..." placeholder, so option n of the map sits at index n.
                // For options {"5":"A","7":"B"} and code 7 the list is ["...","A","B"] and
                // selection ends at 2; a code matching no key leaves it at 0.
                options.add("...");
                int selection = 0;
                int i = 0;
                for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                    i++;
                    // Option keys must be integer strings, because Integer.parseInt throws
                    // NumberFormatException on anything else.
                    if (Integer.parseInt(entry.getKey()) == value)
                        selection = i;
                    options.add(entry.getValue());
                }
                ArrayAdapter adapter = new ArrayAdapter<>(mHolder.mSelect.getContext(), android.R.layout.simple_list_item_1, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mHolder.mSelect.setAdapter(adapter);
                mHolder.mSelect.setVisibility(View.VISIBLE);
                mHolder.mSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Walks the map in the same iteration order as the bind loop, starting at
                        // 1 to skip the placeholder, so spinner index i maps back to the i-th
                        // entry; choosing index 0 matches no entry and leaves the field unchanged.
                        int pos = 1;
                        Map<String, String> mOptions = field.getOptions();
                        if (mOptions != null)
                            for (Map.Entry<String, String> entry : mOptions.entrySet()) {
                                if (i == pos++) {
                                    field.setCode(Integer.parseInt(entry.getKey()));
                                    field.setValue(entry.getValue());
                                    break;
                                }
                            }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // Done after the listener is attached, so a selection event it causes maps back to
                // the same entry and rewrites the code and value the field already has.
                mHolder.mSelect.setSelection(selection);
            } else if (mFields[position] instanceof MultiselectField) {
                final MultiselectField field = (MultiselectField) mFields[position];
                // Collects, in map order, the labels of the options whose keys appear in the
                // field's codes, and their positions as strings for the dialog's preselection. For
                // options {"1":"Red","2":"Blue","3":"Green"} and codes ["3"], pvalues becomes
                // ["2"] and the row reads "Green".
                List values = Arrays.asList(field.getValuesCode());
                final ArrayList<String> value = new ArrayList<>();
                final ArrayList<String> options = new ArrayList<>();
                int i = 0;
                final ArrayList<String> pvalues = new ArrayList<>();
                Map<String, String> mOptions = field.getOptions();
                if (mOptions != null) {
                    for (Map.Entry<String, String> entry : mOptions.entrySet()) {
                        if (values.contains(entry.getKey())) {
                            pvalues.add(String.valueOf(i));
                            value.add(entry.getValue());
                        }
                        i++;
                        options.add(entry.getValue());
                    }
                }
                // With no selected option the row shows "..." as its prompt.
                mHolder.mMultiselect.setText(value.isEmpty() ? "..." : TextUtils.join(", ", value));
                mHolder.mMultiselect.setVisibility(View.VISIBLE);
                mHolder.mMultiselect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // pvalues is shared with onSet, so reopening the dialog on the same
                        // binding preselects the last confirmed choice rather than the bound one.
                        MultiselectFragment.newInstance(options.toArray(new String[0]), pvalues.toArray(new String[0]), new MultiselectFragment.OnSetListener() {
                            @Override
                            public void onSet(Integer[] ivalues) {
                                // Rebuilds codes, labels and positions from the returned indices
                                // in map order; with the options above, indices [0,2] give codes
                                // ["1","3"] and the text "Red, Green". An empty result stores an
                                // empty code array and shows "...".
                                List lvalues = Arrays.asList(ivalues);
                                pvalues.clear();
                                ArrayList<String> value = new ArrayList<>();
                                ArrayList<String> values = new ArrayList<>();
                                int i = 0;
                                for (Map.Entry<String, String> entry : field.getOptions().entrySet()) {
                                    if (lvalues.contains(i)) {
                                        pvalues.add(String.valueOf(i));
                                        values.add(entry.getKey());
                                        value.add(entry.getValue());
                                    }
                                    i++;
                                }
                                field.setValuesCode(values.toArray(new String[0]));
                                mHolder.mMultiselect.setText(value.isEmpty() ? "..." : TextUtils.join(", ", value));
                            }
                        }).show(activity.getFragmentManager(), "multiselect");
                    }
                });
            } else if (mFields[position] instanceof TextField) {
                final TextField field = (TextField) mFields[position];
                // The text is set before the watcher is added, so filling the box does not write
                // back into the field.
                mHolder.mText.setText(field.getValue());
                mHolder.mText.setVisibility(View.VISIBLE);
                // The watcher is kept on the holder so the next bind of this row can remove it;
                // each keystroke stores the whole current text as the field value.
                mHolder.mText.addTextChangedListener(mHolder.mWatcher = new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        field.setValue(s.toString());
                    }
                });
            } else if (mFields[position] instanceof TextareaField) {
                final TextareaField field = (TextareaField) mFields[position];
                // Same order as the text branch: the box is filled first, then the watcher saved
                // on the holder is attached.
                mHolder.mTextarea.setText(field.getValue());
                mHolder.mTextarea.setVisibility(View.VISIBLE);
                mHolder.mTextarea.addTextChangedListener(mHolder.mWatcher = new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        field.setValue(s.toString());
                    }
                });
            } else if (mFields[position] instanceof CheckboxField) {
                final CheckboxField field = (CheckboxField) mFields[position];
                // The state is set while no change listener is attached, so only user toggles
                // reach setValue.
                mHolder.mCheckbox.setChecked(field.getValue());
                mHolder.mCheckbox.setVisibility(View.VISIBLE);
                mHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        field.setValue(b);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per field plus the Save row; with an empty array the list shows just Save.
        return mFields.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mFields.length ? TYPE_SAVE : TYPE_FIELD;
    }

    public static class SectionViewHolder extends ViewHolder {
        TextView mName;

        SectionViewHolder(View itemView) {
            super(itemView);

            mName = (TextView)itemView.findViewById(R.id.name);
        }
    }

    public static class FieldViewHolder extends ViewHolder {
        TextView mName;
        Spinner mSelect;
        TextView mMultiselect;
        EditText mText;
        EditText mTextarea;
        Switch mCheckbox;
        TextWatcher mWatcher;

        FieldViewHolder(View itemView) {
            super(itemView);

            mName = (TextView)itemView.findViewById(R.id.name);
            mSelect = (Spinner)itemView.findViewById(R.id.select);
            mSelect.setVisibility(View.GONE);
            mMultiselect = (TextView)itemView.findViewById(R.id.multiselect);
            mMultiselect.setVisibility(View.GONE);
            mText = (EditText)itemView.findViewById(R.id.text);
            mText.setVisibility(View.GONE);
            mTextarea = (EditText)itemView.findViewById(R.id.textarea);
            mTextarea.setVisibility(View.GONE);
            mCheckbox = (Switch)itemView.findViewById(R.id.checkbox);
            mCheckbox.setVisibility(View.GONE);
        }
    }

    public static class SaveViewHolder extends ViewHolder {
        Button mSave;

        SaveViewHolder(View itemView) {
            super(itemView);

            mSave = (Button)itemView.findViewById(R.id.save);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Notify items changes
     */
    @Override
    public void update(Observable o, Object arg) {
        // Any change on the user redraws every row from the field objects; since edits are already
        // stored in them, typed values survive the rebind.
        notifyDataSetChanged();
    }

    /**
     * Set section and fields data
     * @param section
     * @param fields
     */
    public void setData(String section, BaseField[] fields) {
        mSection = section;
        // The array is kept by reference, so the row listeners write into the caller's field
        // objects.
        mFields = fields;

        notifyDataSetChanged();
    }

    /**
     * Clear data of adapter
     */
    public void clearData() {
        // After this, getItemCount reads mFields.length, so the adapter must not be laid out again
        // before setData. The signed-in user stops notifying it, so no later change rebinds it.
        mUser.deleteObserver(this);
        mUser = null;
        mFields = null;
    }
}

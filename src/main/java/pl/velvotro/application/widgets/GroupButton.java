/*
 * Rebuilds a RadioGroup's children from an ordered key-to-label map and styles each option as a
 * toggle button without a radio circle. Each button's tag is the map key and its text is the
 * label. setOptions remembers which position was checked, replaces every child, then checks that
 * position again through setSelectedIndex, which falls back to the first child. A listener on each
 * button swaps its text colour and background whenever its checked state changes.
 */
package pl.velvotro.application.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.velvotro.application.Base;
import pl.velvotro.application.R;

public class GroupButton {
    private RadioGroup mRadioGroupView;

    public GroupButton(RadioGroup mRadioGroupView) {
        this.mRadioGroupView = mRadioGroupView;
    }

    public void setOptions(LinkedHashMap<String, String> options) {

        // With nothing checked the id is -1, no view is found and indexOfChild gives -1, so the
        // first new option ends up checked.
        int oldSelectedIndex = mRadioGroupView.indexOfChild(mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId()));

        mRadioGroupView.removeAllViews();

        // One params object is shared by every button. Width 0 plus an equal weight on each splits
        // the space evenly: with 3 options every button has weight 3 and gets a third.
        LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(5, 4, 5, 4);
        params.weight = options.size();

        int textColor = ContextCompat.getColor(Base.getInstance().getApplicationContext(), R.color.main_color_red);

        for(Map.Entry<String, String> entry: options.entrySet()) {
            mRadioGroupView.addView(addOption(entry.getKey(), String.valueOf(entry.getValue()), params, textColor));
        }

        setSelectedIndex(oldSelectedIndex);
    }

    public void setSelectedIndex(int index) {

        int count = mRadioGroupView.getChildCount();

        if(count == 0) {
            return;
        }

        // An out-of-range index, such as -1 or count itself, falls back to 0, so a non-empty group
        // always ends with one checked button.
        int i = index >= 0 && index < count ? index : 0;

        ((RadioButton) mRadioGroupView.getChildAt(i)).setChecked(true);
    }

    private RadioButton addOption(String tag, String name, LinearLayout.LayoutParams params, final int color) {

        final Context context = Base.getInstance().getApplicationContext();

        RadioButton button = new RadioButton(context);

        // The starting background and text colour match the unchecked look the listener applies
        // later.
        button.setBackground(ContextCompat.getDrawable(context, R.drawable.imate_button));

        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(color);
        button.setTag(tag);
        button.setText(name);

        // An empty StateListDrawable replaces the radio indicator, so only the background shows
        // the state.
        button.setButtonDrawable(new StateListDrawable());

        button.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The listener runs for both the newly checked button and the one being unchecked,
                // so the pair restyle together.
                buttonView.setTextColor(ContextCompat.getColor(context, isChecked ? R.color.background : R.color.main_color_red));

                buttonView.setBackground(ContextCompat.getDrawable(context, isChecked ? R.drawable.imate_button2 : R.drawable.imate_button));
            }
        });

        return button;
    }
}

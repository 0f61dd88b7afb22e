/*
 * Shows the settings labels as tappable rows and turns each tap into a screen launch.
 * SettingsActivity supplies the labels through setData in a fixed order. The click handler
 * rebuilds the meaning of each position from that same order, shifting it by one when the "users"
 * module is active, because "My profile" then sits at position 0. Adding, removing or reordering
 * entries in SettingsActivity requires the matching change to the switch here.
 */
package pl.velvotro.datingpro.application.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import pl.velvotro.application.Base;
import pl.velvotro.datingpro.application.R;

/**
 * Adapter: Settings
 */

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * The only view type; every row uses the settings_item layout.
     */
    private final int TYPE_ITEM = 0;

    private ArrayList<String> mDataset = new ArrayList<>();

    public SettingsAdapter() {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_item, parent, false);

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.mNameView.setText(mDataset.get(position));

        // A new listener is set on every bind, replacing the one left by the holder's previous
        // position.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Shift the position when the "My profile" item is shown first (module "users" active)
                int adjustedPosition = position;
                // The module check runs at tap time, so it must give the same answer as when the
                // list was built. Example: with users active, position 1 becomes 0 and opens
                // ChangeEmailActivity; without it, position 0 opens ChangeEmailActivity directly.
                if(Arrays.asList(Base.getActiveModules()).contains("users")) {
                    adjustedPosition--;
                }

                // A position with no matching case does nothing.
                switch (adjustedPosition) {

                    // Reached only when the users module is active and the first row is tapped.
                    case -1:

                        Base.getInstance().startModuleActivity("users", "MyProfileActivity");
                        break;
                    case 0:

                        Base.getInstance().startModuleActivity("users", "ChangeEmailActivity");
                        break;
                    case 1:

                        Base.getInstance().startModuleActivity("users", "ChangePasswordActivity");
                        break;
                    case 2:

                        Base.getInstance().startApplicationActivity("LanguageActivity");
                        break;
                    case 3:

                        Base.getInstance().startApplicationActivity("FeedbackActivity");
                        break;
                    case 4:

                        Base.getInstance().startApplicationActivity("PushNotificationsActivity");
                        break;
                    case 5:

                        Base.getInstance().startModuleActivity("users", "LogoutActivity");
                        break;

                }

            }
        });
    }

    @Override
    public int getItemCount() {

        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {

        return TYPE_ITEM;
    }

    public boolean isFooter(int position) {

        return position == mDataset.size();
    }

    public void setData(String[] data) {

        // Appends to any labels already held, so existing rows are kept.
        for(String name: data){

            mDataset.add(name);
        }

        notifyDataSetChanged();

    }

    public void clearData() {

        // Does not notify the view, so the rows on screen stay until the next notify call.
        mDataset.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameView;

        private RelativeLayout mCardView;

        ViewHolder(View itemView){
            super(itemView);

            mNameView = (TextView) itemView.findViewById(R.id.name);
            mCardView = (RelativeLayout) itemView.findViewById(R.id.settings_box);
        }
    }


}

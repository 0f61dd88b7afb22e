/*
 * Feeds the blacklist RecyclerView with one card per user, followed by a single footer row that
 * holds a "more" button. Positions 0 to size-1 are cards and position size is the footer, which
 * shows its button only while the total count exceeds the rows loaded. In delete mode each card
 * shows a checkbox, and its state is kept by user id in mSelectedItems, which the activity reads
 * through getChecked. The adapter also observes every added User and redraws the list when one of
 * them changes.
 */
package pl.velvotro.datingpro.modules.blacklist;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.models.User;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder>
        implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private ArrayList<User> mDataset = new ArrayList<>();
    /**
     * Date strings are looked up here by the user id as text; if a lookup finds no entry or fails,
     * the date text is left empty.
     */
    private Map<String, Object> mViewDates;
    /**
     * The total reported by the caller; it is compared with the loaded rows to decide whether the
     * footer button is shown.
     */
    public int count = 0;
	/**
	 * Holds the checked user ids in the order they were checked, and the listener never adds the
	 * same id twice.
	 */
	private ArrayList<Integer> mSelectedItems = new ArrayList<>();
    private boolean mDeleteMode = false;
    private final android.content.Context mContext;

    public BlacklistAdapter(Context _context) {
        mContext = _context;
        // Starts with no rows and a count of 0, so the adapter shows only the footer, with its
        // button hidden.
        updateData(new ArrayList<User>(), 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        View v;
        if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_more, parent, false);
            holder = new MoreViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_card, parent, false);
            holder = new CardViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more",mHolder.mButton.getContext().getString(R.string.btn_more)));
            // For example, with count 25 and 20 rows loaded the button is shown; with 20 and 20 it
            // is hidden.
            if (count > mDataset.size())
                mHolder.mButton.setVisibility(View.VISIBLE);
            else
                mHolder.mButton.setVisibility(View.GONE);

        } else {
            final CardViewHolder mHolder = (CardViewHolder) holder;
            // The user id is stored on the holder so the checkbox listener and showProfile act on
            // the user this row currently shows.
            mHolder.mUserId = mDataset.get(position).getId();

            String name = mDataset.get(position).getName();
            mHolder.mUserName.setText(name);

            try {
                // A missing entry makes get return null, and the toString call then throws, which
                // clears the text below.
                String viewDate = mViewDates.get(String.valueOf(mHolder.mUserId)).toString();
                String formattedDate = BaseActivity.formatDateAndTime(viewDate);
                mHolder.mViewDate.setText(formattedDate);
            }
            catch (Exception e)
            {
                mHolder.mViewDate.setText("");
            }

            // The small thumbnail is resized to 70 by 70, and the dummy logo is shown while it
            // loads and if it fails.
            RequestCreator requestCreator = Picasso.with(mContext)
                    .load(mDataset.get(position).getIcon().getImagePath("small"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(70, 70);

            requestCreator.into(mHolder.mUserPhoto);

            // The listener is attached before the setChecked calls below, so unchecking a reused
            // box also removes this row's id from the selection; an id already selected is not
            // added twice when a reused box is ticked for its row.
            mHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        if (!mSelectedItems.contains(mHolder.mUserId))
                            mSelectedItems.add(mHolder.mUserId);
                    } else {
                        if (mSelectedItems.contains(mHolder.mUserId))
                            mSelectedItems.remove(((Integer) mHolder.mUserId));
                    }

                }
            });
            if (mDeleteMode) {
                // A recycled box shows whether this row's user is selected, not the last one's.
                mHolder.mDelete.setChecked(mSelectedItems.contains(mHolder.mUserId));
                mHolder.mDelete.setVisibility(View.VISIBLE);
            } else{
                // Unchecking here fires the listener, which would remove the id, but setDeleteMode
                // has already cleared the selection.
                mHolder.mDelete.setChecked(false);
                mHolder.mDelete.setVisibility(View.GONE);}

        }
    }

    @Override
    public int getItemCount() {
        // The extra position is the footer, which is always present, even when no users are
        // loaded.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int type = position == mDataset.size() ? TYPE_FOOTER : TYPE_CARD;
        return type;
    }

//---ADAPTER ESPECIAL METHODS---

    public void updateData(ArrayList<User> data, int count) {
        // New users are appended while count is replaced, and each user is observed so later
        // changes redraw the list.
        this.count = count;
        for (User user : data) {
            mDataset.add(user);
            user.addObserver(this);
        }
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    public void setDeleteMode(boolean _mode) {
        // The selection is cleared on every mode change, whether entering or leaving delete mode.
        mSelectedItems.clear();
        mDeleteMode = _mode;
        notifyDataSetChanged();
    }

    /**
     * Builds a new list without the selected ids and lowers count by the number selected, not by
     * the number of rows actually matched.
     */
    public void removeData(Integer[] selected) {
        ArrayList<User> users = new ArrayList<>();
        for (User user : mDataset)
            if (!Arrays.asList(selected).contains(

                    user.getId()))
                users.add(user);
        mDataset = users;
        count -= selected.length;
    }

    public Integer[] getChecked() {
        // Returns a snapshot array, so later checkbox changes don't alter what the caller holds.
        return mSelectedItems.toArray(new Integer[0]);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any change to an observed User redraws every row.
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    public void clearData(){
        mDataset.clear();
    }

//--ADAPTER SPECIAL METHODS END---


    public static class MoreViewHolder extends ViewHolder {

        Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // The button stays hidden until onBindViewHolder decides whether more rows remain.
            mButton.setVisibility(View.GONE);

            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view's context must be a ContextWrapper whose base context is
                    // BlacklistActivity, or the casts throw.
                    ContextWrapper context = (ContextWrapper) view.getContext();
                    ((BlacklistActivity) context.getBaseContext()).nextPage();
                }
            });
        }
    }

    public static class CardViewHolder extends ViewHolder {
        int mUserId;
        LinearLayout mUserCard;
        TextView mUserName;
        ImageView mUserPhoto;
        TextView mViewDate;
        CheckBox mDelete;

        CardViewHolder(final View itemView) {
            super(itemView);
            mUserCard = (LinearLayout) itemView.findViewById(R.id.blacklist_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mViewDate = (TextView) itemView.findViewById(R.id.view_date);
            mDelete = (CheckBox) itemView.findViewById(R.id.delete);

            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the card opens that user's profile.
                    showProfile(itemView);
                }
            });
        }
		
        public void showProfile(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", this.mUserId);
            // Starts ProfileActivity in the users module, passing the row's user id under "id".
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }
    }

    /**
     * A common base type lets one adapter hold both card and footer holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

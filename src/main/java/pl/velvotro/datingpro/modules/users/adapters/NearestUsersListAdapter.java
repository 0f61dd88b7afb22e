/*
 * Shows users as photo cards, followed by a footer row holding a "more" button. updateData appends
 * a page of users, records the total count and subscribes the adapter to each user, so any change
 * to a user redraws the list. The footer button is shown only while the total exceeds the number
 * of users loaded. Its click asks NearestUsersListActivity for the next page. Tapping a card opens
 * ProfileActivity for that card's user id.
 */
package pl.velvotro.datingpro.modules.users.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users.NearestUsersListActivity;
import pl.velvotro.datingpro.modules.users.R;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Basic data adapter for nearest users card
 */
public class NearestUsersListAdapter extends RecyclerView.Adapter<NearestUsersListAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Grows only through updateData and is emptied only by clearData; the footer always sits at
     * index mDataset.size().
     */
    private ArrayList<User> mDataset = new ArrayList<>();
    private final Context mContext;
    /**
     * Total number of users reported with the last page; compared with mDataset.size() to decide
     * whether more can be loaded.
     */
    private int count = 0;

    /**
     * Create an adapter for nearest users list
     *
     * @param context
     */
    public NearestUsersListAdapter(Context context) {

        mContext = context;
        // Starts with no users and a total of 0, so the footer button stays hidden until the first
        // page arrives.
        updateData(new ArrayList<>(), 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder;
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_users_more, parent, false);
            holder = new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearest_users_card, parent, false);
            holder = new CardViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (isFooter(position)){
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            // For a total of 50 with 20 loaded the button shows; once 50 are loaded, or if the
            // total is 0, it is hidden.
            if (count > mDataset.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
        }
        else {
            CardViewHolder mHolder = (CardViewHolder) holder;
            // The id is kept on the holder so the card's click listener, set once in the
            // constructor, opens the profile of whichever user the row was last bound to.
            mHolder.mUserId = mDataset.get(position).getId();
            Base.getInstance().getApplicationContext();
            String name = mDataset.get(position).getName();
            mHolder.mUserName.setText(name);
            // Loads the user's "big" image resized to 200x200, with the dummy logo shown while
            // loading and if the load fails.
            RequestCreator requestCreator = Picasso.with(mContext)
                .load(mDataset.get(position).getIcon().getImagePath("big"))
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy).resize(200,200);
            requestCreator.into(mHolder.mUserPhoto);
        }
    }

    @Override
    public int getItemCount() {
        // Every loaded user plus the footer row.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mDataset.size()? TYPE_FOOTER: TYPE_CARD;
    }

    /**
     * Append users to the list and set the total count
     */
    public void updateData(ArrayList<User> data, int count) {
        this.count = count;
        // Entries are appended, never replaced, so each call adds a page; a user passed twice
        // appears twice.
        for (User user : data) {
            mDataset.add(user);
            user.addObserver(this);
        }

        notifyDataSetChanged();
    }

    /**
     * Notify items changes
     */
    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Clear data of adapter
     */

    public void clearData() {
        // Only the loaded users are removed; count and the observers added in updateData stay as
        // they are.
        mDataset.clear();
    }

    /**
     * Base holder for list items
     */

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        CardView mUserCard;
        TextView mUserName;
        TextView mUserAge;
        ImageView mUserPhoto;
        int mUserId;

        /**
         * Create user card of nearest users list
         *
         * @param itemView
         */
        CardViewHolder(final View itemView) {
            super(itemView);

            mUserCard = (CardView) itemView.findViewById(R.id.user_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });
        }

        /**
         * Releases the photo drawable when the holder is collected
         */
        @Override
        protected void finalize() throws Throwable {
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        /**
         * Show profile of user card.
         *
         * @param v
         */
        public void showProfile(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);

            // open user profile
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;

        /**
         * Creating button for getting more user cards
         *
         * @param itemView
         */
        MoreViewHolder(final View itemView) {
            super(itemView);

            mButton = (Button) itemView.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Relies on the view's context being a wrapper whose base context is
                    // NearestUsersListActivity; any other context makes a cast throw
                    // ClassCastException.
                    ContextWrapper context = (ContextWrapper)view.getContext();
                    ((NearestUsersListActivity)context.getBaseContext()).nextPage();
                }
            });
        }
    }

}

/*
 * Feeds a RecyclerView with one card per friend, followed by a single footer row holding a "more"
 * button. updateData appends friends and registers the adapter as an observer of each friend's
 * user, so a change to any user redraws the whole list through update. The footer button shows
 * only while the total count is larger than the number of loaded friends, and clicking it calls
 * nextPage on the hosting FriendsActivity. In delete mode every card shows a checkbox; checked
 * user ids collect in mSelectedItems, getChecked reads them, and removeData drops those friends
 * and lowers the count.
 */
package pl.velvotro.datingpro.modules.friendlist.adapters;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.datingpro.modules.friendlist.FriendsActivity;
import pl.velvotro.datingpro.modules.friendlist.R;
import pl.velvotro.datingpro.modules.friendlist.models.Friend;
import pl.velvotro.datingpro.modules.friendlist.models.IFriend;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> implements Observer {

    /**
     * View-type codes: the footer sits at position mFriends.size(), right after the last card, and
     * every other position is a card.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private final Context mContext;

    private ArrayList<IFriend> mFriends = new ArrayList<>();
    /**
     * Total number of friends available, as opposed to loaded; for example, count 30 with 20
     * friends loaded shows the more button.
     */
    private int count = 0;
    /**
     * User ids, as boxed Integers, ticked in delete mode, kept in the order they were ticked;
     * setDeleteMode empties the list.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<>();
    private boolean mDeleteMode = false;

    /**
     * Shared base type that lets the adapter hold both card and footer rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {

        private RelativeLayout mCard;
        private ImageView mLogo;
        private ImageView mNewFriendMark;
        private TextView mName;
        private TextView mLastSeen;
        private TextView mComment;
        private CheckBox mDelete;
        private TextView mSeparator;
        /**
         * Set on every bind so that a click on a recycled card opens the profile of the friend it
         * now shows.
         */
        private int mUserId;

        CardViewHolder(View itemView) {
            super(itemView);

            mCard = (RelativeLayout) itemView.findViewById(R.id.card);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mNewFriendMark = (ImageView) itemView.findViewById(R.id.new_friend_mark);
            mName = (TextView) itemView.findViewById(R.id.name);
            mLastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            mComment = (TextView) itemView.findViewById(R.id.comment);
            mDelete = (CheckBox) itemView.findViewById(R.id.delete);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);

            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });

        }

        /**
         * Passes the bound user id under the key "id" and asks Base to start ProfileActivity of
         * the "users" module.
         */
        public void showProfile(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users","ProfileActivity",bundle);
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the logo drawable when the holder is finalized.
            mLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    public static class MoreViewHolder extends ViewHolder {

        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder sees that more friends remain.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view's context wraps the hosting FriendsActivity
                    ContextWrapper context = (ContextWrapper) view.getContext();
                    ((FriendsActivity) (context instanceof FriendsActivity ? context : context.getBaseContext())).nextPage();
                }
            });
        }

    }

    public FriendsAdapter(Context context) {
        mContext = context;
        // Starts with no friends and count 0, so the list holds only the footer, with its button
        // hidden.
        updateData(new Friend[0],0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder holder;
        View v;

        // The view type from getItemViewType picks the layout: friends_more for the footer,
        // friends_card otherwise.
        if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friends_more, parent, false);
            holder =  new MoreViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friends_card, parent, false);
            holder =  new CardViewHolder(v);
        }

        return holder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            // With count 30 and 20 loaded the button shows; with count 20 and 20 loaded it hides,
            // and it also hides if count falls below the loaded size.
            if (count > mFriends.size()) {
                mHolder.mButton.setVisibility((View.VISIBLE));
            } else {
                mHolder.mButton.setVisibility((View.GONE));
            }
        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;

            // Safe index: every non-footer position is below mFriends.size().
            final IFriend friend = mFriends.get(position);

            mHolder.mUserId = friend.getUser().getId();
            mHolder.mName.setText(friend.getUser().getName());

            // The friend's modified date is what the card shows as "last seen".
            String formattedDate = BaseActivity.formatDateAndTime(friend.getDateModified());

            mHolder.mLastSeen.setText(formattedDate);
            mHolder.mComment.setText(friend.getComment());

            // The listener is replaced on every bind, so it always refers to the friend this
            // recycled holder now shows. It is set before the setChecked calls below, so they go
            // through this listener; an id already selected is not added twice.
            mHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        if (!mSelectedItems.contains(friend.getUser().getId())) {
                            mSelectedItems.add(friend.getUser().getId());
                        }
                    } else {
                        if (mSelectedItems.contains(friend.getUser().getId())) {
                            mSelectedItems.remove(Integer.valueOf(friend.getUser().getId()));
                        }
                    }

                }
            });

            if (mDeleteMode) {
                // A recycled box shows whether this friend is selected, not the last one.
                mHolder.mDelete.setChecked(mSelectedItems.contains(friend.getUser().getId()));
                mHolder.mDelete.setVisibility(View.VISIBLE);
            } else {
                // Unchecking outside delete mode goes through the listener and removes this id,
                // though setDeleteMode has already emptied the list.
                mHolder.mDelete.setChecked(false);
                mHolder.mDelete.setVisibility(View.GONE);
            }

            // Loads the user's "big" icon at 150x150, with the dummy logo shown while loading and
            // if the load fails.
            RequestCreator requestCreator = Picasso.with(mContext)
                    .load(friend.getUser().getIcon().getImagePath("big"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(150, 150);

            requestCreator.into(mHolder.mLogo);

            // Compares the exact runtime class name, so only objects of the Request model class
            // get the new-friend mark, and only outside delete mode, where it would sit with the
            // checkbox.
            if (friend.getClass().getName().equals("pl.velvotro.datingpro.modules.friendlist.models.Request")) {
                if (mDeleteMode) {
                    mHolder.mNewFriendMark.setVisibility(View.GONE);
                } else {
                    mHolder.mNewFriendMark.setVisibility(View.VISIBLE);
                }
            } else {
                mHolder.mNewFriendMark.setVisibility(View.GONE);
            }

            // The last card hides its separator, so no line sits above the footer.
            if (position == mFriends.size() - 1) mHolder.mSeparator.setVisibility((View.GONE));
            else mHolder.mSeparator.setVisibility((View.VISIBLE));

        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so the count is at least 1 even with no friends.
        return mFriends.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Same position test as isFooter.
        return position == mFriends.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends to the loaded friends rather than replacing them, while count is replaced with the
     * new total; each new friend's user is observed so that later changes redraw the list.
     */
    public void updateData(IFriend[] friends, int count) {
        this.count = count;
        for (IFriend friend : friends) {
            friend.getUser().addObserver(this);
            mFriends.add(friend);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mFriends.size();
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    /**
     * Selections are cleared both when entering and when leaving delete mode, then all rows rebind
     * to show or hide their checkboxes.
     */
    public void setDeleteMode(boolean mode) {
        mSelectedItems.clear();
        this.mDeleteMode = mode;
        notifyDataSetChanged();
    }

    public Integer[] getChecked() {
        // Returns a new array of the selected ids in the order they were ticked.
        return mSelectedItems.toArray(new Integer[0]);
    }

    /**
     * Keeps only friends whose user id is not in selected and lowers count by the number of ids
     * passed; for example, count 30 with 3 ids gives 27, even if an id matched no loaded friend.
     */
    public void removeData(Integer[] selected) {
        ArrayList<IFriend> friends = new ArrayList<>();
        for (IFriend friend : mFriends) {
            if (!Arrays.asList(selected).contains(friend.getUser().getId())) {
                friends.add(friend);
            }
        }
        mFriends = friends;
        count -= selected.length;
    }

    public void clearData() {
        // Empties the loaded friends, but count and the selection keep their values.
        mFriends.clear();
    }

}

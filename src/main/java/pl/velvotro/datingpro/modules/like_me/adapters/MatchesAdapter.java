/*
 * Backs the matches list: one card per loaded User, then a single footer row holding a more
 * button. Users are only ever appended by updateData, which also stores the server's total count;
 * the footer's button stays visible while that total exceeds the number loaded. The adapter
 * registers itself as an Observer on every User it receives and redraws the whole list when one
 * reports a change. Tapping a card opens that user's profile, and the footer button asks the
 * hosting MatchesActivity for the next page.
 */
package pl.velvotro.datingpro.modules.like_me.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.like_me.MatchesActivity;
import pl.velvotro.datingpro.modules.like_me.R;
import pl.velvotro.datingpro.modules.users.models.User;

public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.ViewHolder> implements Observer {
    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Users from every page loaded so far, in arrival order.
     */
    private ArrayList<User> mUsers = new ArrayList<>();
    /**
     * Total number of matches reported by the latest response, compared with mUsers.size() to
     * decide the footer's button.
     */
    private int count = 0;

    public MatchesAdapter() {

        // Starts with no users and count 0, so getItemCount is 1 and only the footer shows, its
        // button hidden.
        updateData(new User[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        if(viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_more, parent, false);
            holder = new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_card, parent, false);
            holder = new CardViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            // For example, count 25 with 10 users loaded shows the button; once all 25 are loaded
            // it is hidden.
            if(count > mUsers.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;
            Context context = Base.getInstance().getApplicationContext();
            User user = mUsers.get(position);

            mHolder.mUserId = user.getId();
            mHolder.mName.setText(user.getName());
            mHolder.mAge.setText(user.getAge() + " " + LanguagePages.getInstance().get("y_o", context.getString(R.string.text_years)));
            mHolder.mLocation.setText(user.getLocation());
            // Uses the big icon when one is present, scaling it to a new 100 by 100 bitmap on each
            // bind.
            Bitmap bm = user.getIcon().get("big");
            if(bm != null) {
                bm = Bitmap.createScaledBitmap(bm, 100, 100, true);
                mHolder.mLogo.setImageBitmap(bm);
            }

            // The last card, the one just before the footer, gets no separator.
            if(position == mUsers.size() - 1) {
                mHolder.mSeparator.setVisibility(View.GONE);
            } else {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, which is always present, even with no users.
        return mUsers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index mUsers.size(), right after the last card; with 3 users,
        // positions 0 to 2 are cards and 3 is the footer.
        return (position == mUsers.size()) ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends rather than replaces, so a call for page 2 adds to page 1's users; a user passed
     * twice is listed twice. Every added user gets this adapter as an observer.
     */
    public void updateData(User[] users, int count) {
        this.count = count;
        for(User user : users) {
            user.addObserver(this);
            mUsers.add(user);
        }

        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    public boolean isFooter(final int position) {
        return (position == mUsers.size());
    }

    /**
     * Only empties the list; count and the observer registrations stay as they are, and no change
     * notification is sent.
     */
    public void clearData() {
        mUsers.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private int mUserId;
        private LinearLayout mCard;
        private ImageView mLogo;
        private TextView mName;
        private TextView mAge;
        private TextView mLocation;
        private TextView mSeparator;

        /**
         * Looks up the card's views once; the click handler reads mUserId at tap time, so it opens
         * the profile of whichever user was bound last.
         */
        CardViewHolder(final View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.user);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mName = (TextView) itemView.findViewById(R.id.name);
            mAge = (TextView) itemView.findViewById(R.id.age);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);

            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
        }

        /**
         * Passes the bound user's id under the key "id" to the users module's ProfileActivity.
         */
        public void showProfile(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }

        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder finds that the total count exceeds the users loaded.
            mButton.setVisibility(View.GONE);

            // The button's context must be the MatchesActivity itself for the cast to succeed;
            // nextPage then requests and appends the next page.
            mButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MatchesActivity) v.getContext()).nextPage();
                }
            });
        }
    }
}

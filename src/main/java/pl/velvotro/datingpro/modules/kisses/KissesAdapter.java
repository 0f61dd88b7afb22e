/*
 * RecyclerView adapter for one tab's kisses: a card row for each loaded kiss, then one footer row.
 * updateData adds a page of kisses to the list and records the total count the server reported.
 * The footer's button shows only while that total exceeds the number of loaded kisses. Tapping it
 * calls KissesFragment.nextPage, which fetches the next page and passes it back through
 * updateData, so the list grows page by page. Profile pictures and kiss images load through
 * Picasso, and tapping a profile picture opens that user's profile.
 */
package pl.velvotro.datingpro.modules.kisses;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

import pl.velvotro.application.Base;

public class KissesAdapter extends RecyclerView.Adapter<KissesAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Grows by appending and is emptied only by clearData. Row position i maps to index i, and the
     * row at index size() is the footer.
     */
    private ArrayList<Kiss> mKisses = new ArrayList<Kiss>();
    private KissesFragment mKissesFragment;
    /**
     * Total number of kisses on the server for this tab, not the number loaded. The footer
     * compares it with mKisses.size().
     */
    private int count = 0;

    public KissesAdapter(KissesFragment fragment) {
        mKissesFragment = fragment;
        // Starts with count 0 and no rows except the footer, so the More button stays hidden until
        // the first page arrives.
        updateData(new Kiss[]{}, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewHolder holder;

        if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.kisses_more, parent, false);
            holder = new MoreViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.kisses_card, parent, false);
            holder = new CardViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;

            // Example: with count 25 and 10 kisses loaded the button is visible; once all 25 are
            // loaded it is gone.
            if (this.count > mKisses.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;

            final Kiss kiss = mKisses.get(position);

            // Java-style escapes in the stored comment, such as "\n", are turned into real
            // characters. A comment with a malformed escape (a backslash and "u" without four
            // hex digits) shows as stored.
            try {
                mHolder.mComment.setText(StringEscapeUtils.unescapeJava(kiss.comment));
            } catch (IllegalArgumentException e) {
                mHolder.mComment.setText(kiss.comment);
            }
            mHolder.mDateCreated.setText(kiss.dateCreated);
            mHolder.mNickName.setText(kiss.nickName);

            // The server's "mark" value "0" means an unviewed kiss, which gets the new-kiss badge.
            // Any other value hides it.
            if (kiss.viewed.equals("0")) {
                mHolder.mNewKissMark.setVisibility(View.VISIBLE);
            } else {
                mHolder.mNewKissMark.setVisibility(View.GONE);
            }

            // Picasso shows the placeholder while loading and the same drawable on error. Because
            // the card is set on every bind, a recycled view does not keep the previous kiss's
            // picture.
            RequestCreator requestCreator =
                    Picasso.with(mKissesFragment.getContext())
                            .load(kiss.userLogoUrl)
                            .placeholder(R.drawable.user_logo_dummy)
                            .error(R.drawable.user_logo_dummy)
                            .resize(150, 150);
            requestCreator.into(mHolder.mUserLogo);

            RequestCreator requestCreatorKissImage =
                    Picasso.with(mKissesFragment.getContext())
                            .load(kiss.userKissUrl)
                            .placeholder(R.drawable.user_logo_dummy_old)
                            .error(R.drawable.user_logo_dummy_old)
                            .resize(32, 32);
            requestCreatorKissImage.into(mHolder.mKissImage);

            // The listener captures this bind's kiss, so it is replaced on each rebind. The user
            // id string must parse as an int for the profile bundle.
            mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", Integer.parseInt(kiss.userId));
                    Base.getInstance().startModuleActivity(
                            "users", "ProfileActivity", bundle
                    );
                }
            });

            // Hides the separator under the last card, which sits right above the footer.
            if (position == mKisses.size() - 1) {
                mHolder.mSeparator.setVisibility(View.GONE);
            } else {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer, so there is always at least one row, even with no kisses.
        return this.mKisses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mKisses.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends without checking for duplicates, so passing the same page twice shows its kisses
     * twice. The count always replaces the previous total.
     */
    public void updateData(Kiss[] kisses, int count) {
        this.count = count;

        for (Kiss kiss : kisses) {
            mKisses.add(kiss);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }

    public static class CardViewHolder extends ViewHolder {
        private LinearLayout mCard;
        private ImageView mUserLogo;
        private ImageView mKissImage;
        private ImageView mNewKissMark;
        private TextView mComment;
        private TextView mDateCreated;
        private TextView mSeparator;
        private TextView mNickName;

        CardViewHolder(View itemView) {
            super(itemView);
            mCard = (LinearLayout) itemView.findViewById(R.id.card);
            mUserLogo = (ImageView) itemView.findViewById(R.id.userlogo);
            mKissImage = (ImageView) itemView.findViewById(R.id.kissImage);
            mNewKissMark = (ImageView) itemView.findViewById(R.id.new_kiss_mark);
            mComment = (TextView) itemView.findViewById(R.id.tvComment);
            mDateCreated = (TextView) itemView.findViewById(R.id.tvDate);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);
            mNickName = (TextView) itemView.findViewById(R.id.tvNickName);
        }

        /**
         * Clears the profile picture drawable when the holder is finalized by garbage collection.
         */
        @Override
        protected void finalize() throws Throwable {
            this.mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * Not static because the button needs the enclosing adapter's fragment to request the next
     * page.
     */
    public class MoreViewHolder extends ViewHolder {

        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder compares count with the loaded size.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mKissesFragment.nextPage();
                }
            });
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Also used by the fragment's span lookup to give the footer the full row width.
     */
    public boolean isFooter(int position) {
        return (position == this.mKisses.size());
    }

    /**
     * Empties the list without notifying RecyclerView, so the old rows stay on screen until the
     * next updateData or update call.
     */
    public void clearData() {
        mKisses.clear();
    }
}

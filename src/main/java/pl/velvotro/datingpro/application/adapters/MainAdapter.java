/*
 * Shows a growing list of user cards followed by a single footer row. updateData appends users and
 * records the total number available. The footer's "more" button stays visible only while that
 * total exceeds the number loaded, and pressing it calls MainActivity.nextPage. Each added User is
 * observed, so a change to any one of them redraws the whole list. Tapping a card opens
 * ProfileActivity from the users module with that user's id. Positions 0 to size-1 are cards and
 * position size is the footer, so getItemCount, getItemViewType and isFooter must agree.
 */
package pl.velvotro.datingpro.application.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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
import pl.velvotro.datingpro.application.MainActivity;
import pl.velvotro.datingpro.application.R;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Adapter: Main<br/>
 * Shows list of users
 *
 */

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> implements Observer {

    /**
     * Used only for Picasso image loads; colours and drawables come from Base's application
     * context or from the views' own contexts.
     */
    private final Context mContext;

    /**
     * All available users
     */
	private ArrayList<User> mDataset = new ArrayList<>();
    /**
     * The total passed to the last updateData call, compared against the number of loaded users to
     * decide whether the footer button shows.
     */
    private int count = 0;

    /**
     * Type of card view
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

	public MainAdapter(Context context) {

        mContext = context;
        // Starts with no users and a total of 0, so only the footer exists and its button is
        // hidden.
        this.updateData(new User[]{}, 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		ViewHolder vh;

        if(viewType == TYPE_FOOTER){

            View v;
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.users_more, parent, false);
            vh = new MoreViewHolder(v);
        }
        else {

            View v; // Create a new view
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.users_card, parent, false);
            vh = new CardViewHolder(v);
        }

		return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if(isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;

            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));

            // Example: with 20 users loaded and count 45, the button shows; with 45 loaded and
            // count 45, it is removed with GONE.
            if(count > mDataset.size()) {

                mHolder.mButton.setVisibility(View.VISIBLE);
            }
            else {

                mHolder.mButton.setVisibility(View.GONE);
            }
        }
        else {

            CardViewHolder mHolder = (CardViewHolder) holder;

            // Stores the id on the holder, because holders are reused and the card's click
            // listener must open whichever user is currently bound.
            mHolder.mUserId = mDataset.get(position).getId();

            Context context = Base.getInstance().getApplicationContext();
            String name = mDataset.get(position).getName();

            // The condition unboxes this Boolean, so getHighlightInSearch must not return null.
            Boolean isHighlightInSearch = mDataset.get(position).getHighlightInSearch();
            if(isHighlightInSearch){
                mHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.highlight));
            }
            else{
                mHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.background));
            }

            // Example: name "Anna", age 28 and city "Paris" give "Anna * 28 Paris".
            SpannableStringBuilder text = new SpannableStringBuilder(name + " * " + mDataset.get(position).getAge() + " " + mDataset.get(position).getCityName());
            ForegroundColorSpan style = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color));
            // The span runs from the end of the name to the end of the text, so in the example " *
            // 28 Paris" is coloured and "Anna" keeps the default colour. INCLUSIVE_INCLUSIVE
            // extends the colour to text later inserted at either edge.
            text.setSpan(style, name.length(), text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            mHolder.mUserName.setText(text);
            // Loads the "big" variant of the user's icon, resized to 200 by 200 pixels, showing
            // the dummy logo while loading and on error.
            RequestCreator requestCreator = Picasso.with(mContext).load(mDataset.get(position).getIcon().getImagePath("big")).placeholder(R.drawable.user_logo_dummy).error(R.drawable.user_logo_dummy).resize(200, 200);
            requestCreator.into(mHolder.mUserPhoto);

            // Any status code other than "online" shows the offline badge.
            if ( mDataset.get(position).getOnlineStatusCode().equals("online") ) {
                mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.online));
            }
            else {
                mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.offline));
            }
        }
    }

	@Override
	public int getItemCount() {
		// The extra row is the footer, so the count is at least 1 even with no users.
		return mDataset.size() + 1;
	}

    @Override
    public int getItemViewType(int position) {

        return position == mDataset.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Adds new users data
     * @param data list of users
     * @param count total number of users available
     */
    public void updateData(User[] data, int count) {

        // The total is replaced, but users are appended to those already loaded. A user passed
        // twice is listed twice.
        this.count = count;

        for(User user: data){

            mDataset.add(user);
            // Each user is observed from here on; clearData empties the list without removing
            // these observers.
            user.addObserver(this);
        }

        notifyDataSetChanged();
        
    }

    @Override
    public void update(Observable observable, Object o) {

        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {

        return position == mDataset.size();
    }

    public void clearData() {

        // Does not notify the view, so the rows on screen stay until the next notify or updateData
        // call.
        mDataset.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView){
            super(itemView);
        }
    }

    public static class MoreViewHolder extends ViewHolder {

        Button mButton;

        MoreViewHolder(View itemView){
            super(itemView);

            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder compares the loaded and total counts.
            mButton.setVisibility(View.GONE);

            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Context context = view.getContext();

                    // Unwraps one ContextWrapper level; the cast below throws ClassCastException
                    // if the result is still not a MainActivity.
                    if(!(context instanceof MainActivity)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }

                    MainActivity activity = (MainActivity) context;
                    activity.nextPage();
                }
            });
        }
    }

    public static class CardViewHolder extends ViewHolder {

        CardView mUserCard;
        ImageView mUserPhoto;
        TextView mUserName;
        TextView mUserAge;
        ImageView mUserStatus;
        /**
         * Set in onBindViewHolder and read by showProfile when the card is tapped.
         */
        int mUserId;

        CardViewHolder(View itemView){
            super(itemView);

            mUserCard = (CardView) itemView.findViewById(R.id.user_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mUserStatus = (ImageView) itemView.findViewById(R.id.user_status);

            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });

        }

        public void showProfile(View v) {

            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);

            // Passes the id under the key "id". The method name suggests the list screen is kept
            // rather than finished.
            Base.getInstance().startActivityWithoutFinishing("users", "ProfileActivity", bundle);
        }
    }
}

/*
 * Feeds the guests grid: a card for each loaded User, followed by one footer item holding a "view
 * more" button. Data only accumulates, because updateData appends users, replaces the total count
 * and, when given, the visit-date map, then redraws. The footer button stays visible while the
 * total exceeds the loaded users; pressing it walks the view's context chain up to
 * MyGuestsActivity and asks for the next page. The adapter observes every User it holds and
 * redraws the whole list when any of them reports a change. Tapping a card opens the profile
 * module for that card's user id.
 */
package pl.velvotro.datingpro.modules.my_guests;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users.models.User;

public class MyGuestsAdapter extends RecyclerView.Adapter<MyGuestsAdapter.ViewHolder> implements Observer {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private final Context mContext;
    /**
     * Visit dates by user id string; because a null argument leaves it unchanged, the map set by
     * the first page is kept until a later page sends a new one.
     */
    private Map<String, Object> mViewDates;
    private ArrayList<User> mDataset = new ArrayList<>();
    /**
     * Server total used only to decide whether the footer button is shown.
     */
    private int count = 0;

    /**
     * {@link MyGuestsAdapter#MyGuestsAdapter(Context)}
     *
     * @param context is used to load user photos
     */
    public MyGuestsAdapter(Context context) {
        // Kept for Picasso image loading in onBindViewHolder.
        mContext = context;
        // Add empty guests list to adapter from start
        updateData(new ArrayList<User>(), 0, null);
    }

    @Override
    public MyGuestsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder vh;

        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guests_more, parent, false);
            vh = new MoreViewHolder(v);

        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guests_card, parent, false);
            vh = new CardViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The footer is always the position just past the last user, equal to mDataset.size().
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;

            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));

            // Example: with a total of 25 and 20 users loaded the button is shown; once all 25 are
            // loaded it is hidden.
            if (count > mDataset.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }

        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;

            // Stored on the holder so the card's click handler can open the matching profile
            // later.
            mHolder.mUserId = mDataset.get(position).getId();

            String name = mDataset.get(position).getName();
            mHolder.mUserName.setText(name);

            String age = mDataset.get(position).getAge();
            mHolder.mUserAge.setText(age);
            // An empty age hides the field rather than leaving a blank gap; age must not be null
            // here.
            if (age.isEmpty()) {
                mHolder.mUserAge.setVisibility(View.GONE);
            } else {
                mHolder.mUserAge.setVisibility(View.VISIBLE);
            }

            String advancedInfo = mDataset.get(position).getCityName();

            // Fill info text view with city name and date-time of visit.
            try {
                // If there is no date for this id, no map yet, or the date fails to format, the
                // exception is caught and the text shows only the city.
                String viewDate = mViewDates.get(String.valueOf(mHolder.mUserId)).toString();
                String formattedDate = BaseActivity.formatDateAndTime(viewDate);

                // The comma is added only when a city exists, so a city with a date gives "City,
                // date" and no city gives just the date.
                if (!advancedInfo.isEmpty()) {
                    advancedInfo += ", ";
                }

                advancedInfo += formattedDate;
            } catch (Exception e) {
                // TODO: catch error
            }
            mHolder.mViewDate.setText(advancedInfo);

            // Photos are scaled to 200 by 200, and the dummy logo is shown while loading and when
            // loading fails.
            RequestCreator requestCreator = Picasso
                    .with(mContext)
                    .load(mDataset.get(position).getIcon().getImagePath("big"))
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(200, 200);
            requestCreator.into(mHolder.mUserPhoto);

            // Any status other than the exact code "online" shows the offline marker.
            if (mDataset.get(position).getOnlineStatusCode().equals("online")) {
                mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.online));
            } else {
                mHolder.mUserStatus.setBackground(ContextCompat.getDrawable(mHolder.mUserStatus.getContext(), R.drawable.offline));
            }

        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer, so an empty list still has one item: the footer at
        // position 0.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == mDataset.size())
            return TYPE_FOOTER;

        return TYPE_CARD;
    }

    /**
     * Update adapter with new data
     *
     * @param data Array of {@code User} for display in recycler view
     * @param count of total searchResponse from Backend, used to show "view more" button
     */
    public void updateData(ArrayList<User> data, int count, Map<String, Object> viewDates) {
        // The total is replaced, not added to, because each page reports the full count.
        this.count = count;
        if (viewDates != null) {
            this.mViewDates = viewDates;
        }

        // New users are appended after those already held, and each one is registered so its
        // changes trigger update.
        for (User user : data) {
            mDataset.add(user);
            user.addObserver(this);
        }
        notifyDataSetChanged();
    }

    /**
     * Method should be called when any properties of object User are changed
     *
     * @param o   the observable object.
     * @param arg an argument passed to the {@code notifyObservers}
     *            method.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Any change to any observed user redraws the whole list.
        notifyDataSetChanged();
    }

    /**
     * Check end of list
     *
     * @param position of {@link RecyclerView}
     * @return true if this is the end of list, false if not
     */
    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Clear the list of guests
     */
    public void clearData() {
        // Only the users are removed; the count, the visit dates and the observer registrations
        // are left as they were, and no redraw is requested here.
        mDataset.clear();
    }


    /**
     * Common base type so onCreateViewHolder can return either a card holder or a footer holder.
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
        ImageView mUserStatus;
        TextView mViewDate;
        /**
         * Set again on every bind, because a recycled holder can show a different user.
         */
        int mUserId;

        CardViewHolder(View itemView) {
            super(itemView);
            mUserCard = (CardView) itemView.findViewById(R.id.guest_card);
            mUserName = (TextView) itemView.findViewById(R.id.guest_name);
            mUserAge = (TextView) itemView.findViewById(R.id.guest_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.guest_photo);
            mUserStatus = (ImageView) itemView.findViewById(R.id.guest_status);
            // TODO: Set view date/time opposite to view date/time in local language
            mViewDate = (TextView) itemView.findViewById(R.id.view_date);

            // The whole card is the tap target; showProfile reads mUserId when the tap happens,
            // not when the listener is attached.
            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });


        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the photo drawable when the holder is garbage-collected.
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        public void showProfile(View v) {
            final Bundle bundle = new Bundle();
            // The profile activity receives the user id under the key "id".
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Starts hidden; onBindViewHolder shows it only when more guests remain.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's context is MyGuestsActivity or wraps it (a theme, the
                    // support library's tinting), so it is unwrapped until the activity is reached.
                    Context context = view.getContext();
                    while (!(context instanceof MyGuestsActivity)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    ((MyGuestsActivity) context).nextPage();
                }
            });
        }
    }
}

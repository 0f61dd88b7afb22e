/*
 * Shows received gifts as a RecyclerView list of cards, followed by one footer row that holds a
 * "more" button. The activity passes each loaded page to updateData, which appends the gifts and
 * records the server's total count. The footer button is visible only while that total exceeds the
 * number of gifts loaded, and tapping it asks the hosting VirtualGiftsActivity for the next page.
 * A pending gift without a message shows approve and decline buttons; these post the new status to
 * the API and replace the buttons with the reply's message. The constructor's context is cast to
 * VirtualGiftsActivity when the footer is tapped.
 */
package pl.velvotro.datingpro.modules.virtual_gifts;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;

public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> implements Observer {

    /**
     * View type for gift cards; getItemViewType returns it for every position below the list size.
     */
    private final int TYPE_CARD = 0;

    /**
     * View type for the single footer row, which always sits at the position equal to the list
     * size.
     */
    private final int TYPE_FOOTER = 1;
    /**
     * Gifts from every page loaded so far; updateData only appends to it and clearData empties it.
     */
    private ArrayList<Gift> mGifts = new ArrayList<>();

    /**
     * Total number of gifts reported by the server. It is compared with the loaded size to decide
     * whether the footer button shows.
     */
    private int count = 0;

    /**
     * Prefix of the status request path. The gift id and status are appended, e.g. id 12 approved
     * gives "virtual_gifts/userGiftStatus/12/approved".
     */
    private String setStatusMethod = "virtual_gifts/userGiftStatus/";
    /**
     * Used for Picasso loads, and by the footer button, which casts it to VirtualGiftsActivity.
     */
    private Context mContext;


    /**
     * Picks the layout from the type returned by getItemViewType: gift_more for the footer and
     * gift_card for any other type.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.gift_more, parent, false);

            holder = new MoreViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.gift_card, parent, false);

            holder = new CardViewHolder(v);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (this.isFooter(position)) {
            final MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            // With count 25 and 10 gifts loaded the button shows; once 25 are loaded it hides.
            if (count > mGifts.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
        } else {
            final CardViewHolder mHolder = (CardViewHolder) holder;

            // The footer branch handles position == size, so this index is always inside the list.
            final Gift gift = mGifts.get(position);
            // Unescaping twice turns a doubly escaped comment back into plain text. Backslash,
            // backslash, n becomes backslash, n after the first pass and a newline after the
            // second. A comment with a malformed escape (a backslash and "u" without four hex
            // digits) shows as stored.
            String escapedComment;
            try {
                escapedComment = StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeJava(gift.comment));
            } catch (IllegalArgumentException e) {
                escapedComment = gift.comment;
            }
            mHolder.mUserName.setText(gift.userName);
            mHolder.mComment.setText(escapedComment);

            String dateFormatted = BaseActivity.formatDateAndTime(gift.dateCreated);
            mHolder.mDateCreated.setText(dateFormatted);


            // A card is in one of three states: a stored message shown, approve/decline buttons
            // shown, or neither. A message wins whatever the status is.
            if (gift.message != null) {
                mHolder.mStatusBlock.setVisibility(View.GONE);
                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                mHolder.mMessageBlock.setText(mGifts.get(position).message);

            } else if (gift.status.equals("pending") && gift.message == null) {
                mHolder.mStatusBlock.setVisibility(View.VISIBLE);
                mHolder.mMessageBlock.setVisibility(View.GONE);
                mHolder.mApproveBtn.setText(LanguagePages.getInstance().get("btn_approve", mHolder.mApproveBtn.getContext().getString(R.string.action_approve)));
                // Listeners are set again on every bind because holders are reused across
                // positions. Each one captures this bind's gift and holder.
                mHolder.mApproveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestParams params = new RequestParams();
                        // Posts an empty body to the approve path. Success and failure both store
                        // the response's "message" in the gift and show it in place of the
                        // buttons. A later bind then takes the message branch.
                        ApiClient.getInstance().post(setStatusMethod + gift.id + "/approved", params, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                Log.d("gifts", "onSuccess response = " + response);

                                String message = (String) response.get("message");

                                gift.message = message;
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);

                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {
                                Log.d("gifts", "onSuccess response = " + response);

                                String message = (String) response.get("message");

                                gift.message = message;
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);
                            }
                        });
                    }
                });

                mHolder.mDeclineBtn.setText(LanguagePages.getInstance().get("btn_decline", mHolder.mDeclineBtn.getContext().getString(R.string.action_decline)));
                mHolder.mDeclineBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestParams params = new RequestParams();
                        // Same handling as approve, with "/decline" as the path suffix.
                        ApiClient.getInstance().post(setStatusMethod + gift.id + "/decline", params, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                Log.d("gifts", "onSuccess response = " + response);

                                String message = (String) response.get("message");

                                gift.message = message;
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);

                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {
                                Log.d("gifts", "onSuccess response = " + response);

                                String message = (String) response.get("message");

                                gift.message = message;
                                mHolder.mStatusBlock.setVisibility(View.GONE);
                                mHolder.mMessageBlock.setVisibility(View.VISIBLE);
                                mHolder.mMessageBlock.setText(gift.message);
                            }
                        });
                    }
                });
            } else {
                // No message and a status other than pending: both the buttons and the message are
                // hidden.
                mHolder.mStatusBlock.setVisibility(View.GONE);
                mHolder.mMessageBlock.setVisibility(View.GONE);
            }

            // The sender avatar is resized to 70 by 70. The same dummy drawable shows while it
            // loads and if it fails.
            RequestCreator requestCreator = Picasso.with(mContext)
                    .load(gift.userLogoUrl)
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(70, 70);
            requestCreator.into(mHolder.mUserLogo);

            mHolder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // userId must be numeric or parseInt throws. It is passed as "id" to the users
                    // module's ProfileActivity.
                    bundle.putInt("id", Integer.parseInt(gift.userId));
                    Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                }
            });


            // The gift image keeps its own size and falls back to a different dummy drawable.
            RequestCreator requestCreatorGiftImage = Picasso.with(mContext)
                    .load(gift.userGiftUrl)
                    .placeholder(R.drawable.user_logo_dummy_old)
                    .error(R.drawable.user_logo_dummy_old);
            requestCreatorGiftImage.into(mHolder.mGiftImage);

            // The last card hides its separator, since the footer row comes right after it.
            if (position == mGifts.size() - 1) {
                mHolder.mSeparator.setVisibility(View.GONE);
            } else {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Stores the reply's "messages" field in the gift but touches no views, so the card changes
     * only when it is next bound.
     */
    private void setStatus(final String status, final Gift gift, final int position) {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(setStatusMethod + gift.id + "/" + status, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("gifts", "onSuccess response = " + response);

                String message = (String) response.get("messages");

                gift.message = message;

            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("gifts", "onSuccess response = " + response);

                String message = (String) response.get("messages");

                gift.message = message;
            }
        });
    }

    /**
     * Starts with no gifts and count zero, so the list holds only the footer with its button
     * hidden.
     */
    public GiftsAdapter(Context c) {
        mContext = c;
        updateData(new Gift[]{}, 0);

    }

    // One extra item for the "more" footer
    @Override
    public int getItemCount() {
        // An empty adapter still reports one item.
        return mGifts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mGifts.size() ? TYPE_FOOTER : TYPE_CARD;
    }

    /**
     * Appends the gifts rather than replacing them, but overwrites count. Page one with 10 gifts
     * and count 25 leaves size 10, and page two brings it to 20. Gifts sent twice are listed
     * twice.
     */
    public void updateData(Gift[] gifts, int count) {
        this.count = count;

        for (Gift gift : gifts) {
            mGifts.add(gift);
        }
        notifyDataSetChanged();
    }

    /**
     * Observer callback; it ignores both arguments and redraws every row.
     */
    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();

    }

    /**
     * Same test as getItemViewType. The activity's span lookup uses it to stretch the footer.
     */
    public boolean isFooter(int position) {
        return position == mGifts.size() ? true : false;
    }

    /**
     * Empties the list without notifying the RecyclerView; count keeps its last value.
     */
    public void clearData() {
        mGifts.clear();
    }

    /**
     * Common base type, so onCreateViewHolder can return either holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);

        }

    }

    public static class CardViewHolder extends ViewHolder {

        private LinearLayout mCard;
        private LinearLayout mStatusBlock;
        private ImageView mUserLogo;
        private ImageView mGiftImage;
        private TextView mUserName;
        private TextView mComment;

        private TextView mDateCreated;
        private Button mApproveBtn;
        private Button mDeclineBtn;
        private TextView mMessageBlock;
        private TextView mSeparator;

        /**
         * Looks up the gift_card views once per holder, so binding only sets their contents.
         */
        CardViewHolder(View itemView) {
            super(itemView);

            mCard = (LinearLayout) itemView.findViewById(R.id.card);
            mStatusBlock = (LinearLayout) itemView.findViewById(R.id.status_block);
            mApproveBtn = (Button) itemView.findViewById(R.id.btn_approve);
            mDeclineBtn = (Button) itemView.findViewById(R.id.btn_decline);
            mUserLogo = (ImageView) itemView.findViewById(R.id.userlogo);
            mGiftImage = (ImageView) itemView.findViewById(R.id.giftImage);
            mUserName = (TextView) itemView.findViewById(R.id.tvName);
            mComment = (TextView) itemView.findViewById(R.id.tvComment);
            mDateCreated = (TextView) itemView.findViewById(R.id.tvDate);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);
            mMessageBlock = (TextView) itemView.findViewById(R.id.tvMessage);
        }

        /**
         * Drops the avatar drawable before the holder is collected.
         */
        @Override
        protected void finalize() throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * Not static, so its click listener can reach the adapter's mContext.
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            this.mButton = (Button) itemView.findViewById(R.id.btMore);
            // Starts hidden; onBindViewHolder decides visibility from count.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((VirtualGiftsActivity) mContext).nextPage();
                }
            });
        }
    }

}

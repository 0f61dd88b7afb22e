/*
 * Lists video chats as cards followed by one footer row whose "more" button asks
 * VideoChatsListActivity for the next page. The footer shows only while the total count from
 * updateData is above the number of chats loaded. The isIncoming flag sets what every card tap
 * does. Incoming cards check camera and audio permissions, post chats/getChat for the chat and
 * pass the reply to goToChat, which starts VideoChatActivity. Other cards open the other user's
 * profile. As an Observer, the adapter only redraws when notified.
 */
package pl.velvotro.datingpro.modules.videochat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder> implements Observer {
    private final int
            TYPE_CARD = 0,
            TYPE_FOOTER = 1;

    /**
     * Used for Picasso loads and permission checks. Incoming taps also cast it to BaseActivity, so
     * it must be one.
     */
    private Context mContext;
    private ArrayList<VideoChat> mChats = new ArrayList<>();
    /**
     * Total chat count given to updateData; the footer compares it with the number of loaded
     * chats.
     */
    private int count = 0;
    private Boolean isIncoming = true;

    /**
     * Starts with no chats and a count of 0, so the footer button stays hidden until data arrives.
     */
    public ChatsListAdapter(Boolean listIncoming, Context context) {
        super();
        mContext = context;

        updateData(new VideoChat[0], 0, listIncoming);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private LinearLayout mCard;

        private ImageView mLogo;
        private TextView mName;
        private TextView mDateCreated;
        private TextView mDuration;

        private TextView mSeparator;

        private String mInviterPeerId;
        private String mChatId;

        CardViewHolder(View itemView) {
            super(itemView);

            mCard = (LinearLayout) itemView.findViewById(R.id.card);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mName = (TextView) itemView.findViewById(R.id.name);
            mDateCreated = (TextView) itemView.findViewById(R.id.tvDateCreated);
            mDuration = (TextView) itemView.findViewById(R.id.tvDuration);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);
        }

        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * The button starts hidden; onBindViewHolder decides whether it shows.
     */
    public static class MoreViewHolder extends ViewHolder {
        private Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            // The view's context must be a VideoChatsListActivity, because the click casts it to
            // load the next page.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VideoChatsListActivity)view.getContext()).nextPage();
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        View v;

        if(viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chats_more, parent, false);
            holder = new MoreViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chats_card, parent, false);
            holder = new CardViewHolder(v);
        }

        return holder;
    }

    /**
     * Each footer bind checks again whether more chats remain. With count 25 and 20 chats loaded,
     * the button shows; at 25 loaded it hides.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            if(count > mChats.size()){
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
        } else {
            CardViewHolder mHolder = (CardViewHolder) holder;

            final VideoChat chat = mChats.get(position);

            mHolder.mName.setText(chat.name);
            mHolder.mDateCreated.setText(chat.dateCreated);
            mHolder.mDuration.setText(chat.duration);
            mHolder.mInviterPeerId = chat.inviterPeerId;
            mHolder.mChatId = chat.chatId;

            // Loads the avatar scaled to 70x70. The dummy logo shows while loading and if the load
            // fails.
            RequestCreator requestCreator = Picasso.with(mContext)
                    .load(chat.imgUrl)
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(70, 70);
            requestCreator.into(mHolder.mLogo);

            if(isIncoming){
                mHolder.mCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On Android 6 and later, camera and microphone are runtime permissions.
                        // If either is missing, the tap only requests them and opens no chat, so
                        // the user taps again after granting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&

                                (
                                        ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA)
                                                != PackageManager.PERMISSION_GRANTED
                                                ||
                                                ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO)
                                                        != PackageManager.PERMISSION_GRANTED
                                )
                                ) {

                            ArrayList<String> perms = new ArrayList<>();

                            // Asks only for the permissions still missing, so a granted one is not
                            // requested again.
                            if(ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED){
                                perms.add(android.Manifest.permission.CAMERA);
                            }

                            if(ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED){
                                perms.add(android.Manifest.permission.RECORD_AUDIO);
                            }

                            ((BaseActivity) mContext).getPermissions(perms);

                        } else {
                            // Success and failure both go to goToChat, which opens nothing for a
                            // reply without data.chat.
                            ApiClient.getInstance().post(
                                    "chats/getChat/" + chat.chatId,
                                    new RequestParams(),
                                    new ApiResponseHandler() {
                                        @Override
                                        public void onSuccess(Map<String, Object> response) {
                                            goToChat(chat, response);
                                        }

                                        @Override
                                        public void onFailure(Map<String, Object> response) {
                                            goToChat(chat, response);
                                        }
                                    });
                        }
                    }
                });
            } else {
                // Outgoing cards open the other user's profile; viewUserId must be numeric text,
                // or parseInt throws.
                mHolder.mCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", Integer.parseInt(chat.viewUserId));
                        Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                    }
                });
            }

            // The last card hides its separator, so no line shows above the footer.
            if(position == mChats.size() - 1){
                mHolder.mSeparator.setVisibility(View.GONE);
            } else {
                mHolder.mSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    private void goToChat(final VideoChat chat, Map<String, Object> response){
        // A reply without a "data" map holding a "chat" map (a failed request) opens nothing.
        Map<String, Object> data = (Map<String, Object>) response.get("data");
        Map<String, Object> result = data == null ? null : (Map<String, Object>) data.get("chat");
        if (result == null) {
            return;
        }

        Bundle bundle = new Bundle();

        Boolean initiator = false;
        try {
            String inviter_peer_id = (String) result.get("inviter_peer_id");
        } catch (Exception e){
            e.printStackTrace();
        }

        // The id must be plain integer text; it stays 0 when the key is absent.
        int inviteUserId = 0;
        if(result.containsKey("invite_user_id")) {
            inviteUserId = Integer.parseInt(String.valueOf(result.get("invite_user_id")));
        }

        // If the invited user is the signed-in user, this user is the initiator. For example, with
        // invite_user_id 42 and auth id 42, initiator is true and "invited" is not set; otherwise
        // "invited" is true.
        if(inviteUserId == AuthUser.getInstance().load().getId()){
            initiator = true;
        } else {
            initiator = false;
            bundle.putBoolean("invited", true);
        }

        bundle.putString("chat_id", chat.chatId);
        bundle.putInt("user_id", Integer.valueOf(chat.viewUserId));
        bundle.putBoolean("initiator", initiator);

        Base.getInstance().startModuleActivity(
                "videochat",
                "VideoChatActivity",
                bundle);
    }

    /**
     * Always one more than the chats, for the footer; with no chats the footer alone sits at
     * position 0.
     */
    @Override
    public int getItemCount() {
        return mChats.size() + 1;
    }

    /**
     * Only the position just past the last chat is the footer, and every earlier position is a
     * card.
     */
    @Override
    public int getItemViewType(int position) {
        return
                position == mChats.size() ? TYPE_FOOTER : TYPE_CARD;
    }


    /**
     * Appends chats instead of replacing them, so each page adds to those already shown, while
     * count and isIncoming are replaced.
     */
    public void updateData(VideoChat[] chats, int count, Boolean listIncoming){
        this.count = count;
        this.isIncoming = listIncoming;

        for (VideoChat chat :
                chats) {
            mChats.add(chat);
        }

        notifyDataSetChanged();
    }

    /**
     * Redraws every row when the observed object changes; the list itself is left as it is.
     */
    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position){
        return position == mChats.size() ? true : false;
    }

    /**
     * Notifies the RecyclerView, so no row of the old data stays on screen.
     */
    public void clearData() {
        mChats.clear();
        notifyDataSetChanged();
    }
}

/*
 * Shows one conversation as a flat list in which day-header rows are inserted between messages
 * wherever the formatted day changes. Each row binds either to a plain day view or to a message
 * bubble. updateData rebuilds the list from an oldest-first history, and addMessages appends a
 * newest-first polled batch in reverse. Both go through add, which compares each message's day
 * with mLastDay. mDataset and mLastDay must change together, and clearData resets both.
 */
package pl.velvotro.datingpro.modules.im.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;

import pl.velvotro.datingpro.modules.im.ChatActivity;
import pl.velvotro.datingpro.modules.im.R;
import pl.velvotro.datingpro.modules.im.models.ChatMessage;

/**
 * Adapter: Chat<br/>
 * Shows the messages of one conversation, oldest first, with a day row wherever the day changes.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * Used as the Context for colours and for Picasso.
     */
    private final ChatActivity mActivity;

    /**
     * Messages and day rows (ChatMessage.getDay() true) in display order.
     */
    private ArrayList<ChatMessage> mDataset = new ArrayList<>();
    /**
     * Formatted day of the last appended message. Because it starts as null, day.equals(null) is
     * false and the first message always gets a header.
     */
    private String mLastDay = null;

    /**
     * Picture URLs set by updateData; addMessages keeps the ones already set.
     */
    private String mMyIconUrl;
    private String mContactLogoUrl;

    /**
     * getItemViewType maps getDay() to these values, so the holder cast in onBindViewHolder
     * matches the row at the same position.
     */
    private final int TYPE_MESSAGE = 0;
    private final int TYPE_DAY = 1;

    public ChatAdapter(ChatActivity activity) {

        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_DAY) {
            // Day rows get a DayViewHolder; every other view type becomes a message row.
            return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_day, parent, false));
        }
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ChatMessage message = mDataset.get(position);

        // A day row carries only its day text in getText, with no sender, time or picture.
        if (message.getDay()) {
            ((DayViewHolder) holder).mDay.setText(message.getText());
            return;
        }

        MessageViewHolder mHolder = (MessageViewHolder) holder;
        boolean output = message.getType() == ChatMessage.Type.OUTPUT;

        // Messages travel Java-escaped, as ChatActivity sends them. One with a malformed escape
        // (a backslash and "u" without four hex digits) shows as stored.
        try {
            mHolder.mText.setText(StringEscapeUtils.unescapeJava(message.getText()));
        } catch (IllegalArgumentException e) {
            mHolder.mText.setText(message.getText());
        }
        // getFormatDateCreated is also what add feeds to formatDay, so a message's time and its
        // header come from the same value.
        mHolder.mTime.setText(ChatActivity.formatDateAndTime(message.getFormatDateCreated()));

        // Own messages on the right, the contact's on the left, each with its sender's picture.
        mHolder.mRow.setGravity(output ? Gravity.RIGHT : Gravity.LEFT);
        // A recycled holder may have the logo at either end, so it is removed and put back each
        // time. Index 0 puts it before the bubble; index 1 puts it after the row's first remaining
        // child.
        mHolder.mRow.removeView(mHolder.mLogo);
        mHolder.mRow.addView(mHolder.mLogo, output ? 1 : 0);
        mHolder.mBubble.setBackgroundColor(ContextCompat.getColor(mActivity, output ? R.color.im_message_out : R.color.im_message_in));

        String logo = output ? mMyIconUrl : mContactLogoUrl;
        // A null or empty URL is passed as null, so Picasso makes no request and shows the
        // placeholder. Pictures are resized to 100×100.
        Picasso.with(mActivity).load(logo == null || logo.isEmpty() ? null : logo).placeholder(R.drawable.user_logo_dummy).error(R.drawable.user_logo_dummy).resize(100, 100).into(mHolder.mLogo);
    }

    @Override
    public int getItemCount() {

        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {

        return mDataset.get(position).getDay() ? TYPE_DAY : TYPE_MESSAGE;
    }

    /**
     * Replaces the messages with a history given oldest first.
     */
    public void updateData(ChatMessage[] messages, String myIconUrl, String contactLogoUrl) {

        // The URLs are replaced before the rows are rebuilt, so every message row bound after the
        // refresh uses the new pictures.
        mMyIconUrl = myIconUrl;
        mContactLogoUrl = contactLogoUrl;

        // Clearing also resets mLastDay, so the first message of the history gets its own header.
        clearData();
        for (ChatMessage message : messages) {
            add(message);
        }

        // A single full refresh is sent after all the rows are added.
        notifyDataSetChanged();
    }

    /**
     * Appends a polled batch, which comes newest first.
     */
    public void addMessages(ChatMessage[] messages) {

        // Walks from the end so the oldest message of the batch is appended first: a batch [m3,
        // m2, m1] is appended as m1, m2, m3. mLastDay is kept, so a batch from the same day as the
        // last shown message adds no header.
        for (int i = messages.length - 1; i >= 0; i--) {
            add(messages[i]);
        }

        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged.
     */
    public void clearData() {

        mDataset.clear();
        mLastDay = null;
    }

    private void add(ChatMessage message) {

        // For example, messages from day A, A and B give the rows A-header, m1, m2, B-header, m3.
        String day = ChatActivity.formatDay(message.getFormatDateCreated());
        if (!day.equals(mLastDay)) {
            // The header is a made-up ChatMessage whose text is the formatted day.
            mDataset.add(new ChatMessage().setDay(true).setText(day));
            mLastDay = day;
        }
        mDataset.add(message);
    }

    /**
     * Common type so one adapter can return both DayViewHolder and MessageViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class DayViewHolder extends ViewHolder {

        TextView mDay;

        DayViewHolder(View itemView) {
            super(itemView);

            mDay = (TextView) itemView.findViewById(R.id.day);
        }
    }

    public static class MessageViewHolder extends ViewHolder {

        /**
         * Row layout that holds the bubble and the logo; onBindViewHolder reorders and aligns it.
         */
        LinearLayout mRow;
        LinearLayout mBubble;
        ImageView mLogo;
        TextView mText;
        TextView mTime;

        MessageViewHolder(View itemView) {
            super(itemView);

            mRow = (LinearLayout) itemView.findViewById(R.id.row);
            mBubble = (LinearLayout) itemView.findViewById(R.id.bubble);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mText = (TextView) itemView.findViewById(R.id.text);
            mTime = (TextView) itemView.findViewById(R.id.time);
        }
    }
}

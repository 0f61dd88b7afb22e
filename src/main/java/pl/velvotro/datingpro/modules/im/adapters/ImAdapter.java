/*
 * Lists conversation contacts and opens a contact's chat when its row is tapped. updateData
 * appends a page of contacts and refreshes the list. clearData empties it without notifying, so
 * the caller must refresh afterwards. onBindViewHolder stores the bound Contact in its holder, and
 * the holder's click later reads that Contact to build the extras for ChatActivity, which is
 * started through Base's module launcher.
 */
package pl.velvotro.datingpro.modules.im.adapters;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.datingpro.modules.im.ImActivity;
import pl.velvotro.datingpro.modules.im.R;
import pl.velvotro.datingpro.modules.im.models.Contact;

/**
 * Adapter: Im<br/>
 * Shows the conversations: contact, last message, unread count and online state; a row opens
 * its chat.
 */
public class ImAdapter extends RecyclerView.Adapter<ImAdapter.ViewHolder> {

    /**
     * Supplies the Context for drawables and Picasso. The constructor only stores it.
     */
    private final ImActivity mActivity;

    private ArrayList<Contact> mDataset = new ArrayList<>();

    /**
     * Built in the activity's constructor, so nothing here may touch the activity's resources.
     */
    public ImAdapter(ImActivity activity) {

        mActivity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Contact contact = mDataset.get(position);

        // Stored on every bind, so tapping a recycled row opens the contact it shows now, not an
        // earlier one.
        holder.mContact = contact;
        holder.mName.setText(contact.name);
        // Messages travel Java-escaped, as ChatActivity sends them. One with a malformed escape
        // (a backslash and "u" without four hex digits) shows as stored.
        try {
            holder.mMessage.setText(StringEscapeUtils.unescapeJava(contact.lastMessage));
        } catch (IllegalArgumentException e) {
            holder.mMessage.setText(contact.lastMessage);
        }

        // The icon is hidden with GONE when there is none, so a recycled row does not keep the
        // previous contact's icon.
        if (contact.lastMessageIcon != null) {
            holder.mMessageIcon.setImageBitmap(contact.lastMessageIcon);
            holder.mMessageIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mMessageIcon.setVisibility(View.GONE);
        }

        // With no modified date the text is set to empty, which clears the date a recycled row
        // showed before.
        holder.mDate.setText(contact.getDateModified() != null ? BaseActivity.formatDateAndTime(contact.getDateModified()) : "");

        // A count of zero or less hides the badge.
        if (contact.getUnreadCount() > 0) {
            holder.mCountNew.setText(String.valueOf(contact.getUnreadCount()));
            holder.mCountNew.setVisibility(View.VISIBLE);
        } else {
            holder.mCountNew.setVisibility(View.GONE);
        }

        // The background drawable is picked from the contact's online flag.
        holder.mStatus.setBackground(ContextCompat.getDrawable(mActivity, contact.isOnline() ? R.drawable.online : R.drawable.offline));

        // Loads the contact's "small" picture at 200×200, with the dummy logo shown while loading
        // and on failure.
        Picasso.with(mActivity).load(contact.getUser().getIcon().getImagePath("small")).placeholder(R.drawable.user_logo_dummy).error(R.drawable.user_logo_dummy).resize(200, 200).into(holder.mLogo);
    }

    @Override
    public int getItemCount() {

        return mDataset.size();
    }

    /**
     * Adds a page of contacts.
     */
    public void updateData(Contact[] contacts, int count) {

        // Appends rather than replaces, so the same contacts given twice without clearData show
        // twice.
        for (Contact contact : contacts) {
            mDataset.add(contact);
        }

        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged.
     */
    public void clearData() {

        mDataset.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mLogo;
        ImageView mStatus;
        ImageView mMessageIcon;
        TextView mName;
        TextView mMessage;
        TextView mDate;
        TextView mCountNew;
        /**
         * Set by onBindViewHolder and read by openChat. It is null until the holder is first
         * bound.
         */
        Contact mContact;

        ViewHolder(View itemView) {
            super(itemView);

            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mStatus = (ImageView) itemView.findViewById(R.id.status);
            mMessageIcon = (ImageView) itemView.findViewById(R.id.message_icon);
            mName = (TextView) itemView.findViewById(R.id.name);
            mMessage = (TextView) itemView.findViewById(R.id.message);
            mDate = (TextView) itemView.findViewById(R.id.date);
            mCountNew = (TextView) itemView.findViewById(R.id.count_new);

            // The whole card is the tap target.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChat();
                }
            });
        }

        public void openChat() {

            Bundle bundle = new Bundle();
            bundle.putInt("contact_id", mContact.getUser().getId());
            bundle.putString("contact_name", mContact.name);
            // The same "small" picture path the row shows is passed on to the chat.
            bundle.putString("contact_logo", mContact.getUser().getIcon().getImagePath("small"));

            // Starts ChatActivity of the "im" module by name, through the app's shared Base
            // instance.
            Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
        }
    }
}

/*
 * Shows one chat conversation with a contact and keeps it updated by polling. onCreate checks
 * login, starts BackendManager with a short timeout, cancels any shown notification for this
 * contact and loads the history through ImApiClient; only after that load succeeds is a
 * ChatRequest registered with BackendManager. The request's handler turns each polled map into
 * ChatMessage objects and posts them to the main thread, where addMessages appends them and moves
 * the request's from_id forward. The static fields contactId, contactLogo, active and
 * dialogUserIdsForNotify are shared with other code, and onDestroy undoes the timeout and the
 * registration. Two static helpers reformat message timestamps for display.
 */
package pl.velvotro.datingpro.modules.im;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.backend.models.ARequest;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.im.adapters.ChatAdapter;
import pl.velvotro.datingpro.modules.im.api.ImApiClient;
import pl.velvotro.datingpro.modules.im.handlers.ImResponseHandler;
import pl.velvotro.datingpro.modules.im.models.ChatMessage;
import pl.velvotro.datingpro.modules.im.models.ImStatus;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class ChatActivity extends BaseActivity {
    /**
     * Notification ids for chat messages are the contact id plus this offset, so contact 42 maps
     * to id 10000042; onCreate cancels that id when the chat opens.
     */
    private static final int notifyStartIdsForMessages = 10000000; //10kk
    /**
     * Upper bound on how many loaded history messages populateData hands to the adapter.
     */
    private static int SHOWED_LIMIT = 500;

    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Applied to BackendManager while a chat is open; onDestroy restores the default with
     * resetTimeout.
     */
    private final int BACKEND_TIMEOUT = 1;
    /**
     * Id taken from the latest polled batch, sent along with every posted message; stays 0 until
     * polling delivers something.
     */
    private int lastId = 0;
    /**
     * Read from the from_notification extra; when set, back navigation clears History and opens
     * the contact list instead of returning to the previous screen.
     */
    private boolean fromNotification = false;

    private Button mSend;
    private EditText mMessage;

    private RecyclerView mChat;
    private ChatAdapter adapter;

    private ChatRequest mRequest;
    /**
     * Set first in onDestroy so that a history callback arriving afterwards skips registering a
     * polling request.
     */
    private boolean destroyed = false;

    /**
     * Static so other code can see which contact is open; 0 means no contact_id extra was given.
     */
    public static int contactId = 0;
    public static String contactLogo = "";

    /**
     * True only between onResume and onPause, i.e. while the chat screen is in the foreground.
     */
    public static boolean active = false; //ACTIVED CHAT

    /**
     * Ids (contact id plus the offset) of message notifications still shown; it can be null, which
     * is why onCreate checks it before use.
     */
    public static ArrayList<Integer> dialogUserIdsForNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves setup early when the login check fails, so adapter and views stay null.
        if (checkUserLogin(true) == false)
            return;

        BackendManager.getInstance().start();

        adapter = new ChatAdapter(this);

        mChat = (RecyclerView) findViewById(R.id.chat);
        mChat.setHasFixedSize(true);
        mChat.setAdapter(adapter);

        mMessage = (EditText) findViewById(R.id.message);
        mSend = (Button) findViewById(R.id.send);

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attempSend();
            }
        });

        setRecyclerViewLayout();

        // Without extras there is no contact to open, so the contact list screen is started
        // instead.
        Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            Base.getInstance().startModuleActivity("im", "ImActivity");
            return;
        }

        contactId = arguments.getInt("contact_id", 0);
        if (contactId == 0) {
            Base.getInstance().startModuleActivity("im", "ImActivity");
        }

        // Same id scheme as notifyStartIdsForMessages: contact id plus the fixed offset.
        int notId = contactId + notifyStartIdsForMessages;
        if (dialogUserIdsForNotify!=null && dialogUserIdsForNotify.contains(notId)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notId);

            // Removed by index because list.remove(notId) with an int would be taken as a
            // position, not as the value.
            int ind = dialogUserIdsForNotify.indexOf(notId);
            dialogUserIdsForNotify.remove(ind);
        }

        BackendManager.getInstance().setTimeout(BACKEND_TIMEOUT);

        // A failing title update (for example no action bar) is printed and otherwise ignored.
        try {
            getSupportActionBar().setTitle(arguments.getString("contact_name"));
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        contactLogo = arguments.getString("contact_logo");

        fromNotification = arguments.getBoolean("from_notification", false);

        populateData();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_chat;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (fromNotification) {
            History.getInstance().clear();
            Base.getInstance().startModuleActivity("im", "ImActivity");
        }
        else
            super.onBackPressed();
    }

    /**
     * Loads history, then registers the polling request. The request is created only after a
     * successful load while the screen is not destroyed, so otherwise mRequest stays null.
     */
    public void populateData() {
        showProgress(true);

        ImApiClient.getInstance().getMessages(contactId, new ImResponseHandler() {
            @Override
            public void onSuccess(ChatMessage[] messages, ImStatus status) {
                showProgress(false);

                // Longer histories are cut to exactly SHOWED_LIMIT entries, the newest ones, before
                // display.
                if(messages.length > SHOWED_LIMIT) {
                    messages = Arrays.asList(messages)
                            .subList(messages.length - SHOWED_LIMIT, messages.length)
                            .toArray(new ChatMessage[]{});
                }

                adapter.updateData(messages,
                        AuthUser.getInstance().getIcon().getImagePath("small"),
                        contactLogo
                );
                // Scrolls to the last adapter item so the newest message is visible.
                mChat.scrollToPosition(adapter.getItemCount()-1);

                // The id of the newest loaded message becomes the first from_id the polling
                // request sends; with no history it stays 0.
                int fromId = 0;
                if (messages.length > 0)
                    fromId = messages[messages.length-1].getId();

                // A chat left before its history arrived has run onDestroy already, so nothing
                // would remove a request registered now.
                if (destroyed)
                    return;

                mRequest = new ChatRequest(ChatActivity.this, contactId, fromId);
                BackendManager.addRequest(mRequest);
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);

                showMessages(errors);
            }
        });
    }

    /**
     * Both column constants are 1, so either orientation gives a single vertical column.
     */
    private void setRecyclerViewLayout() {
        GridLayoutManager layoutManager;
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutManager = new GridLayoutManager(this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL, false);
        else
            layoutManager = new GridLayoutManager(this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
        mChat.setLayoutManager(layoutManager);
    }

    private void attempSend() {
        String message = mMessage.getText().toString();
        // escapeJava turns quotes, backslashes and line breaks into escape sequences before
        // sending; the text is empty after escaping only if the input was empty.
        message = StringEscapeUtils.escapeJava(message);

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(message)) {
            // Error text comes from LanguagePages, with the string resource as fallback.
            mMessage.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mMessage;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            Log.d("Message", "Message = "+message);
            // The response's messages are not added here; success only clears the input field.
            ImApiClient.getInstance().postMessage(contactId, message, lastId, new ImResponseHandler() {

                @Override
                public void onSuccess(ChatMessage[] messages, ImStatus status) {
                    mMessage.setText("");
                }

                @Override
                public void onFailure(String[] errors) {
                    showMessages(errors);
                }
            });
        }
    }

    /**
     * Appends polled messages, scrolls to the end, and stores the id of the first message in the
     * batch as both lastId and the request's from_id; an empty array would set both to 0, though
     * the handler only posts non-empty batches.
     */
    public void addMessages(ChatMessage[] messages) {
        adapter.addMessages(messages);
        mChat.scrollToPosition(adapter.getItemCount() - 1);

        int fromId = 0;
        if(messages.length > 0)
            fromId = messages[0].getId();

        lastId = fromId;
        mRequest.setFromId(fromId);
    }

    /**
     * Polling request registered by populateData: getData supplies the parameters of each poll and
     * handler parses the response into ChatMessage objects.
     */
    public class ChatRequest extends ARequest {
        private ChatActivity activity;
        private int contactId;
        private int fromId;

        public ChatRequest(ChatActivity activity, int contactId, int fromId) {
            this.activity = activity;
            this.contactId = contactId;
            this.fromId = fromId;
        }

        public void setFromId(int fromId) {
            this.fromId = fromId;
        }

        @Override
        public String getName() {
            return "im";
        }

        @Override
        public void handler(Map<String, Object> data) {
            // Pattern for the raw date_add value; a value that does not parse leaves the message's
            // creation date unset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // im_on is read through String.valueOf and parseInt, so 1 means enabled and any other
            // number means disabled.
            Map<String, Object> statusInfo = (Map) data.get("im_status");
            ImStatus status = new ImStatus();
            status.setEnabled(Integer.parseInt(String.valueOf(statusInfo.get("im_on"))) == 1);

            // A response without a messages entry is treated as an empty list, so nothing is
            // posted.
            ArrayList<Map<String, Object>> jsonMessages = (ArrayList) data.get("messages");
            if (jsonMessages == null) {
                jsonMessages = new ArrayList<>();
            }

            final ArrayList<ChatMessage> messages = new ArrayList();
            for(Map<String, Object> jsonMessage : jsonMessages) {
                ChatMessage message = new ChatMessage();

                try {
                    message.setDateCreated(sdf.parse(String.valueOf(jsonMessage.get("date_add"))));
                }catch (Exception ex) {}

                message.setFormatDateCreated(String.valueOf(jsonMessage.get("date_add_format")));

                message.setId(Integer.parseInt(String.valueOf(jsonMessage.get("id"))));

                // dir "o" marks outgoing and "i" incoming messages; any other value leaves the
                // type null and the message is skipped.
                if (String.valueOf(jsonMessage.get("dir")).equals("o"))
                    message.setType(ChatMessage.Type.OUTPUT);
                if (String.valueOf(jsonMessage.get("dir")).equals("i"))
                    message.setType(ChatMessage.Type.INPUT);

                if (message.getType() == null)
                    continue;

                message.setText(String.valueOf(jsonMessage.get("text")));
                // Both flags are true only for the value 1.
                message.setNotified(Integer.parseInt(String.valueOf(jsonMessage.get("is_notified"))) == 1);
                message.setRead(Integer.parseInt(String.valueOf(jsonMessage.get("is_read"))) == 1);

                messages.add(message);
            }

            // addMessages changes views, so the batch is posted to the main looper; empty batches
            // are not posted at all.
            if(messages.size() > 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        activity.addMessages(messages.toArray(new ChatMessage[]{}));
                    }
                });
            }
        }

        /**
         * fromId is read each time parameters are built, so setFromId takes effect on the next
         * poll.
         */
        @Override
        public Map<String, Object> getData() {
            Map<String, Object> data = new HashMap<>();
            data.put("module", "im");
            data.put("model", "im_messages_model");
            data.put("method", "getNewMessages");
            data.put("contact_id", contactId);
            data.put("from_id", fromId);

            return data;
        }
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();

        return lang;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Hides every menu item before the base class prepares the menu.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        BackendManager.getInstance().resetTimeout();

        // Unregisters the polling request that populateData added.
        BackendManager.removeRequest(mRequest);

        // onCreate returns before making the adapter when the login check fails.
        if (adapter != null)
            adapter.clearData();

        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        active = false;
    }

    /**
     * Parses with "dd MMM yyyy, HH:mm" (US locale) first and falls back to "HH:mm:ss"; either way
     * the result uses "H:mm", so "14:05:30" gives "14:05". If neither pattern parses, formatting
     * the null date throws, the exception is printed and "" is returned.
     */
    public static String formatDateAndTime(String dateInStr) {
        String outDate = "";

        Log.d("Format date", "formatDateAndTime = "+dateInStr);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
        Date date = null;
        try {
            date = sdf.parse(dateInStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Boolean online = false;
        if (date == null) {
            try {
                sdf = new SimpleDateFormat("HH:mm:ss");
                date = sdf.parse(dateInStr);
                online = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        SimpleDateFormat newFormat;
        try {
            if (online)
                newFormat = new SimpleDateFormat("H:mm");
            else
                newFormat = new SimpleDateFormat("H:mm");
            String finalDay = newFormat.format(date);
            outDate = finalDay;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outDate;
    }

    /**
     * Parses like formatDateAndTime; a time-only value (matched by the "HH:mm:ss" fallback) yields
     * the localized text_today string (default "Today"), a full date yields "d MMM, yy", and an
     * unparseable value yields "".
     */
    public static String formatDay(String dateInStr) {
        String outDate = "";

        Log.d("Format date", "formatDay = "+dateInStr);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
        Date date = null;
        try {
            date = sdf.parse(dateInStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Boolean online = false;
        if (date == null) {
            try {
                sdf = new SimpleDateFormat("HH:mm:ss");
                date = sdf.parse(dateInStr);
                online = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        SimpleDateFormat newFormat;
        try {
            newFormat = new SimpleDateFormat("d MMM, yy");

            if (online) {
                String finalDay = LanguagePages.getInstance().get("text_today", "Today");
                outDate = finalDay;
            } else {
                String finalDay = newFormat.format(date);
                outDate = finalDay;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outDate;
    }
}

/*
 * Shows the user's support ticket conversation as a list and lets them add a message from the same
 * screen. populateData posts to tickets/get_messages, reverses the returned rows, gives them to
 * the adapter and scrolls to the last row. Sending posts to tickets/send_messages, and a reply
 * without errors triggers populateData again so the new message appears. Each row shows a sender
 * label (admin or the user), the message text and a date in parentheses. The menu action opens
 * SendTicketActivity.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;

public class TicketsActivity extends BaseActivity
{

    private Button           mSendBtn;
    private EditText         mMessage;
    private ListView         ticketsListView;
    
    /**
     * Starts empty and is replaced by the list from each successful load. The adapter is created
     * with this empty list and is given the new one through updateData.
     */
    private ArrayList<Map<String, Object>> ticketsList = new ArrayList<Map<String, Object>>();
    private TicketsListAdapter adapter = new TicketsListAdapter(this, ticketsList);

    private final String getTicketsMethod = "tickets/get_messages";
    private final String setTicketMethod = "tickets/send_messages";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ticketsListView = (ListView)findViewById(R.id.lvTicketsList);
        ticketsListView.setAdapter(adapter);

        // Starts the asynchronous load; the list stays empty until the response arrives.
        populateData();

        mSendBtn = (Button)findViewById(R.id.send);
        mMessage = (EditText)findViewById(R.id.message);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = mMessage.getText().toString();

                if (message.equals("")) {
                    showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
                } else {
                    // The field is cleared and the progress indicator shown as soon as the request
                    // starts, and both callbacks hide the indicator again.
                    mMessage.setText("");
                    showProgress(true);
                    RequestParams params  = new RequestParams();
                    params.put("message",  message);
                    ApiClient.getInstance().post(setTicketMethod, params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(Map<String, Object> response) {
                            showProgress(false);
                            String errors = (String)response.get("errors");
                            if (errors != null && !errors.equals("")) {
                                showMessage(errors);
                            } else {
                                // Reloads the whole conversation instead of adding the row
                                // locally, so the list matches what the server returns.
                                populateData();
                            }
                        }

                        @Override
                        public void onFailure(Map<String, Object> response) {
                            showProgress(false);
                            showMessage("Error");
                        }
                    });
                }
            }
        });
    }

    private void populateData() {
        RequestParams params  = new RequestParams();

        ApiClient.getInstance().post(getTicketsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Unchecked cast of the "data" entry. A missing list leaves the current rows
                // unchanged.
                ticketsList = (ArrayList<Map<String, Object>>)response.get("data");
                if (ticketsList != null) {
                    // The rows are reversed before display, and the selection then moves to the
                    // last index. Example: server rows [c, b, a] are shown as a, b, c with c
                    // selected at the bottom.
                    Collections.reverse(ticketsList);
                    adapter.updateData(ticketsList);
                    ticketsListView.setSelection(adapter.getCount()-1);
                }
            }

            // Load failures are ignored and the list keeps its previous rows.
            @Override
            public void onFailure(Map<String, Object> response) {

            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.tickets_content;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_tickets;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tickets_menu, menu);
        return true;
    }

    /**
     * on item selected listener for options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_send_ticket) {
            // Opens the separate send screen through Base, by module name and activity name.
            Base.getInstance().startModuleActivity("users", "SendTicketActivity");
            invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    @Override
    protected LanguagePages setLangs()
    {
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("tickets", getTitle().toString()));

        return langs;
    }

    /**
     * List adapter over maps that read the keys message, date_created and is_admin_sender. An
     * item's id is simply its position.
     */
    public class TicketsListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Map<String, Object>> items;

        public TicketsListAdapter(Activity context, ArrayList<Map<String, Object>> items) {
            super();
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Keeps a reference to the new list without copying it and tells the ListView to redraw.
         */
        public void updateData(ArrayList<Map<String, Object>> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder viewHolder;
            // A new row is inflated once and its three TextViews are cached in the view's tag; a
            // recycled row reuses the cached holder and skips both inflation and lookups.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.ticket_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.itemText = (TextView) rowView.findViewById(R.id.tvMessageText);
                viewHolder.dateText = (TextView) rowView.findViewById(R.id.tvDateText);
                viewHolder.tvSender = (TextView) rowView.findViewById(R.id.tvSender);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            Map<String, Object> tmpItem = items.get(position);
            String text = (String) tmpItem.get("message");

            String date = (String) tmpItem.get("date_created");
            // The raw date goes through the base class formatter and is wrapped in parentheses for
            // display.
            date = "(" + formatDateAndTime(date) + ")";

            // The value is compared as text, so only a value whose string form is exactly "1"
            // counts as the admin. Anything else, including a missing key (which becomes "null"),
            // labels the row as the user's own.
            if(String.valueOf(tmpItem.get("is_admin_sender")).equals("1")) {
                viewHolder.tvSender.setText(LanguagePages.getInstance().get("text_admin", getString(R.string.text_admin)) + " ");
            } else {
                viewHolder.tvSender.setText(LanguagePages.getInstance().get("text_you", getString(R.string.text_you)) + " ");
            }

            viewHolder.itemText.setText(text);
            viewHolder.dateText.setText(date);

            return rowView;
        }

        class ViewHolder {
            public TextView itemText;
            public TextView dateText;
            public TextView tvSender;
        }
    }
}

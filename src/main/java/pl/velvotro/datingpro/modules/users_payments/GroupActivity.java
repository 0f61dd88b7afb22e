/*
 * Shows one paid group with its name, description, purchasable periods and unlocked features, and
 * buys a chosen period from the user's balance. onCreate reads the group_gid extra, binds views
 * and prepares a confirmation dialog and the buy button. It then calls populateData, which fetches
 * the group page and fills the views and a spinner of periods. Choosing a period stores its id and
 * price in currentPeriodId and currentPrice, which the buy button and the dialog's confirm action
 * read later. A balance lower than the price sends the user to the payment systems screen;
 * otherwise the confirmed purchase is posted and the user is taken to the services screen on its
 * memberships tab.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class GroupActivity extends BaseActivity {
    /**
     * Endpoint path with the group gid appended when the page is requested, e.g.
     * access_permissions/groupPage/ followed by the gid.
     */
    private String getGroupMethod = "access_permissions/groupPage/";
    /**
     * Endpoint posted to when the user confirms a purchase.
     */
    private String buyGroupMethod = "access_permissions/payment";
    private String mGroupGid;
    private TextView tvName;
    private TextView tvDescription;
    private Spinner periodSpinner;
    private Button buyBtn;
    private ListView lvList;
    /**
     * Confirmation dialog builder, set up once in onCreate and shown by the buy button whenever
     * the balance covers the price.
     */
    private AlertDialog.Builder ad;

    /**
     * Raw period maps taken from the response's periods list.
     */
    private ArrayList<Map<String, Object>> periodArray = new ArrayList<Map<String, Object>>();
    /**
     * periodStrArray, periodPriceArray and periodIdArray are filled together, one entry per
     * period, so a spinner position indexes the same period in all three.
     */
    private ArrayList<String> periodStrArray = new ArrayList<String>();
    private ArrayList<String> periodPriceArray = new ArrayList<String>();
    private ArrayList<String> periodIdArray = new ArrayList<String>();
    /**
     * Id and price of the period picked in the spinner; both stay empty until a selection is made,
     * and the buy button and confirm action do nothing while they are empty.
     */
    private String currentPeriodId = "";
    private String currentPrice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gid of the group to show, passed by the caller; without it no views are bound and only
        // an error message is shown.
        mGroupGid = getIntent().getStringExtra("group_gid");

        if (mGroupGid != null && !mGroupGid.isEmpty()) {
            tvName = (TextView) findViewById(R.id.tvName);
            tvDescription = (TextView) findViewById(R.id.tvDescription);
            periodSpinner = (Spinner) findViewById(R.id.periodSpinner);
            buyBtn = (Button) findViewById(R.id.buyBtn);
            lvList = (ListView) findViewById(R.id.lvList);

            // Built once here, so every press of the buy button reuses the same dialog text and
            // handlers.
            ad = new AlertDialog.Builder(this);
            ad.setMessage(LanguagePages.getInstance().get("text_payment_approve", "Do you really want to buy this group?"));
            String btnOk = LanguagePages.getInstance().get("btn_ok", "Ok");
            String btnCancel = LanguagePages.getInstance().get("action_cancel");
            ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    // Guards against the dialog being confirmed before any period was chosen.
                    if (!currentPeriodId.equals("")) {
                        RequestParams params = new RequestParams();
                        params.put("send", "1");
                        params.put("group_gid", mGroupGid);
                        params.put("period_id", currentPeriodId);
                        // Pays from the in-app account balance, which the buy button has already
                        // compared with the price.
                        params.put("pay_system_gid", "account");
                        ApiClient.getInstance().post(buyGroupMethod, params, new ApiResponseHandler() {
                            @Override
                            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                                // Server error and success texts are both queued in Messages; the
                                // analytics event and the navigation below run in either case.
                                for (ApiMessage _error : error) {
                                    Messages.getInstance().add(_error.getText());
                                }
                                for (ApiMessage _success : success) {
                                    Messages.getInstance().add(_success.getText());
                                }
                                try {
                                    // An analytics failure is caught and logged so it cannot stop
                                    // the navigation that follows.
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Event")
                                            .setAction("Membership bought: " + mGroupGid)
                                            .build());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // select_group makes ServicesActivity open on its memberships tab.
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("select_group", true);
                                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
                            }

                            @Override
                            public void onFailure(Map<String, Object> response) {
                                // A failed request only queues a generic message, and the user
                                // stays on this screen.
                                Messages.getInstance().add("Error");
                            }
                        });
                    }
                }
            });
            ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            buyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing to buy until a period is selected (none loaded yet, or none at all).
                    if (currentPrice.equals("")) {
                        return;
                    }
                    // The price string comes from the server's number, e.g. "10.0". With a balance
                    // of 5, PaymentSystemsActivity opens with this group's gid so funds can be
                    // added; with 10 or more, the confirmation dialog opens.
                    if (AuthUser.getInstance().getAccount() < Double.parseDouble(currentPrice)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("group_gid", mGroupGid);
                        Base.getInstance().startModuleActivity("users_payments", "PaymentSystemsActivity", bundle);
                    } else {
                        ad.show();
                    }
                }
            });

            // Runs after the button and dialog are wired, so the period listener can update the
            // button text once the data arrives.
            populateData();
        } else {
            showMessage("Error! Group not defined!");
        }
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        // The request URL is the group page path plus the gid; the response's data map carries
        // name, description, periods and access.
        ApiClient.getInstance().post(this.getGroupMethod + mGroupGid, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // A data value that is missing or is not a JSON object (Gson parses objects as
                // LinkedTreeMap) is treated as an error.
                if (!response.containsKey("data") || !(response.get("data") instanceof LinkedTreeMap)) {
                    showMessage("Error data!");
                } else {
                    Map<String, Object> data = (Map<String, Object>) response.get("data");
                    if (data != null && !data.isEmpty()) {
                        // Name, description, periods and access are each read in their own try, so
                        // a missing or mistyped field logs a stack trace and leaves the rest to
                        // load.
                        try {
                            String name = (String) data.get("name");
                            tvName.setText(name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            String description = (String) data.get("description");
                            // The server sends HTML line breaks, which are turned into newlines
                            // for the plain text view.
                            tvDescription.setText(description.replace("<br>", "\n"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            periodArray = (ArrayList<Map<String, Object>>) data.get("periods");
                            for (Map<String, Object> periodItem : periodArray) {
                                String _periodStr = (String) periodItem.get("period_str");
                                // period_str may contain HTML markup or entities; Html.fromHtml
                                // reduces it to plain text for the spinner.
                                String periodStr = Html.fromHtml(_periodStr).toString();
                                periodStrArray.add(periodStr);
                                // toString is used because Gson yields numbers as Double, so a
                                // price of 10 arrives as "10.0"; the buy button later parses it
                                // back with Double.parseDouble.
                                String priceStr = periodItem.get("price").toString();
                                periodPriceArray.add(priceStr);
                                String periodId = (String) periodItem.get("id");
                                periodIdArray.add(periodId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(GroupActivity.this, android.R.layout.simple_spinner_item, periodStrArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        periodSpinner.setAdapter(adapter);
                        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // The spinner position picks the matching id and price from
                                    // the parallel lists.
                                    currentPeriodId = periodIdArray.get(position);
                                    currentPrice = periodPriceArray.get(position);
                                    // The label is the write-off text, the price and the currency
                                    // abbr from Settings, e.g. "Write off 10.0" followed by the
                                    // abbr. A missing currency setting throws here and leaves the
                                    // previous label in place.
                                    String abbr = String.valueOf(((Map<String, Object>) Settings.getInstance().getProperties().get("currency")).get("abbr"));
                                    String btnText = LanguagePages.getInstance().get("btn_write_off", "Write off") + " " + currentPrice + " " + abbr;
                                    buyBtn.setText(btnText);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // Selects the first period so its id and price become current without the
                        // user touching the spinner.
                        periodSpinner.setSelection(0);
                        try {
                            Map<String, Object> accessModules = (Map<String, Object>) data.get("access");
                            ArrayList<ListElement> elementArrayList = new ArrayList<ListElement>();
                            // Each access entry is a module map; modules with is_available 0 are
                            // skipped, and the rest are listed with their name and description.
                            for (Map.Entry<String, Object> entry : accessModules.entrySet()) {
                                Map<String, Object> module = (Map<String, Object>) entry.getValue();
                                String isAvailable = module.get("is_available").toString();
                                // Gson turns a numeric 0 into 0.0, so both "0.0" and a literal "0"
                                // string count as unavailable.
                                if (isAvailable.equals("0.0") || isAvailable.equals("0")) {
                                    continue;
                                }
                                String name = (String) module.get("name");
                                String description = (String) module.get("description");
                                ListElement listElement = new ListElement(name, description.replace("<br>", "\n"));
                                elementArrayList.add(listElement);
                            }
                            ArrayAdapter<ListElement> listAdapter = new ListAdapter(GroupActivity.this, elementArrayList);
                            lvList.setAdapter(listAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        showMessage("Error data!");
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {

            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_group;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling: opens ServicesActivity with select_group set, so it
        // starts on the memberships tab.
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_group", true);
        Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
    }

    @Override
    protected LanguagePages setLangs() {
        // Keeps the base class's language setup, then sets the action bar title from
        // title_buy_group with the current title passed as the default.
        LanguagePages languagePages = super.setLangs();
        //set custom titles
        getSupportActionBar().setTitle(languagePages.get("title_buy_group", getTitle().toString()));

        return languagePages;
    }

    /**
     * Renders each available access module as a permission_item row showing its name and
     * description.
     */
    private class ListAdapter extends ArrayAdapter<ListElement> {
        public ListAdapter(Context context, ArrayList<ListElement> listElements){
            super(context, R.layout.permission_item, listElements);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListElement element = getItem(position);
            // Reuses a recycled row when the list offers one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.permission_item, null);
            }
            ((TextView) convertView.findViewById(R.id.item_name)).setText(element.name);
            ((TextView) convertView.findViewById(R.id.item_description)).setText(element.description);

            return convertView;
        }
    }

    /**
     * Name and description of one access module row; the description already has its <br> tags
     * turned into newlines.
     */
    private class ListElement {
        public String name;
        public String description;
        public ListElement(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }
}

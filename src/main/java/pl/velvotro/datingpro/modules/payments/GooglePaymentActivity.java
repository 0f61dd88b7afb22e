/*
 * Lists in-app products from the server with their store prices, runs a Google Play purchase, and
 * has the server verify each receipt. onCreate reads an optional service or group gid from the
 * intent, builds the IabHelper and posts mobile/productList. The product rows fill skuList,
 * productList and listPositions in the same order. Only when products exist are the two listeners
 * built and billing setup started; setup queries inventory for those SKUs, collects prices and
 * consumes any owned purchases before the list is shown. Tapping a row launches the purchase flow,
 * whose result returns through onActivityResult to the purchase listener; that listener verifies
 * with the server, consumes the item and may open the service or group payment screen.
 */
package pl.velvotro.datingpro.modules.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;

public class GooglePaymentActivity extends BaseActivity {

    String TAG = "InAppBillingDebug";
    IabHelper mHelper;
    /**
     * Request code handed to launchPurchaseFlow; onActivityResult passes every result to the
     * helper, which recognises the purchase flow by this code.
     */
    int RC_REQUEST = 10001;
    private ArrayList<String> skuList = new ArrayList<>();
    private String getProductsMethod = "mobile/productList";
    private ListView lvProductList;
    /**
     * Maps a list row index to its SKU. Keys run 0..n-1 in server order, matching productList, so
     * row 2 holds the third product's SKU.
     */
    private Map<Integer, String> listPositions = new HashMap<>();
    private ArrayList<String> productList = new ArrayList<>();
    /**
     * Store prices added during the inventory query in skuList order; an SKU whose details lookup
     * throws adds no entry here.
     */
    private ArrayList<String> pricesList = new ArrayList<>();
    private TextView tvNoProducts;
    /**
     * At most one of serviceGid and groupGid is set. Both default to empty, which the verification
     * callback treats as having no follow-up screen.
     */
    private String serviceGid = "";
    private String groupGid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // service_gid takes precedence; group_gid is read only when service_gid is absent.
        if(getIntent().getStringExtra("service_gid") != null)
        {
            this.serviceGid = getIntent().getStringExtra("service_gid");
        }
        else if(getIntent().getStringExtra("group_gid") != null)
        {
            this.groupGid = getIntent().getStringExtra("group_gid");
        }

        lvProductList = (ListView) findViewById(R.id.lvProductList);
        tvNoProducts = (TextView) findViewById(R.id.tvNoProducts);
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        Log.d(TAG, "Creating IAB helper.");
        // The helper is created before populateData so it exists when the product callback starts
        // billing setup.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        populateData();
    }

    private void populateData() {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getProductsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // "data" is read as a list of maps, each with "name" and "sku"; a missing key adds
                // a null entry to the lists as it is.
                ArrayList<Map<String, Object>> productListJSON = (ArrayList<Map<String, Object>>) response.get("data");

                if (productListJSON != null && productListJSON.size() != 0) {
                    int i = 0;

                    for (Map<String, Object> product : productListJSON) {
                        String productName = (String) product.get("name");
                        String productSku = (String) product.get("sku");

                        skuList.add(productSku);
                        productList.add(productName);
                        listPositions.put(i, productSku);
                        i++;
                    }

                    // Both listeners must exist before startingSetup, because the setup callback
                    // hands mGotInventoryListener to the inventory query and later row clicks hand
                    // over mPurchaseFinishedListener.
                    getInventoryListener();
                    getPurchaseFinishedListener();
                    startingSetup();
                } else {
                    // Absent or empty "data" hides the list and shows the no-products text;
                    // billing setup is then never started.
                    lvProductList.setVisibility(View.GONE);
                    tvNoProducts.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                showMessage("Error");
            }
        });
    }

    private void startingSetup() {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failed setup a toast is shown and no inventory is queried, so the list never
                // gets an adapter.
                if (!result.isSuccess()) {
                    Toast.makeText(getBaseContext(), "Problem setting up in-app billing: " + result, Toast.LENGTH_LONG).show();

                    return;
                }

                // true requests SKU details as well as purchases, which is where the prices read
                // in the inventory listener come from.
                if (mHelper != null)
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
            }
        });
    }

    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    private void getInventoryListener() {
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(final IabResult result, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    Toast.makeText(GooglePaymentActivity.this, "Failed to query inventory: " + result, Toast.LENGTH_LONG).show();
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");
                ArrayList<Purchase> purchaseList = new ArrayList<>();

                // For each SKU, any owned purchase and the price are read. With SKUs a and b where
                // only b is owned, purchaseList ends up holding b's purchase and pricesList holds
                // both prices.
                for (String sku : skuList) {
                    Purchase purchase = inventory.getPurchase(sku);
                    Log.d(TAG, "Purchase for " + sku + " = " + purchase);

                    try {
                        String priceValue = inventory.getSkuDetails(sku).getPrice();
                        pricesList.add(priceValue);
                        Log.d(TAG, "Purchase price = " + priceValue);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (purchase != null)
                        purchaseList.add(purchase);
                }

                // Owned items are consumed first and setListAdapter then runs from the consume
                // callback, so the list appears in both branches.
                if (purchaseList.size() > 0)
                    consumePurchases(purchaseList);
                else
                    setListAdapter();

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        };
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    private void getPurchaseFinishedListener() {
         mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                if (result.isFailure()) {
                    Log.e(TAG, "Error purchasing: " + result);
                    return;
                }

                // Receipt fields the server needs to verify the purchase with the store.
                RequestParams params = new RequestParams();
                params.put("packageName", purchase.getPackageName());
                params.put("productId", purchase.getSku());
                params.put("purchaseToken", purchase.getToken());

                ApiClient.getInstance().post("mobile/verifyPurchase", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        Log.d(TAG, "Verification successfull response = " + response);

                        Map<String, Object> data = (Map<String, Object>) response.get("data");

                        // When a service or group target exists and the server sent a message,
                        // that message and a funds notice are queued in Messages instead of shown
                        // here; without a message, "Error!" is shown.
                        if((serviceGid != null && !serviceGid.equals("")) || (groupGid != null && !groupGid.equals("")))
                        {
                            if(data != null && data.containsKey("message"))
                            {
                                Messages.getInstance().add(data.get("message").toString());
                                Messages.getInstance().add(LanguagePages.getInstance().get("text_funds_received", "Funds will be received for a few seconds!"));
                            }
                            else
                            {
                                showMessage(data != null && data.containsKey("message") ? data.get("message").toString() : "Error!");
                            }
                        }
                        else
                        {
                            showMessage(data != null && data.containsKey("message") ? data.get("message").toString() : "Error!");
                        }

                        // Consuming after verification releases the SKU so the same product can be
                        // bought again.
                        if(purchase != null) {
                            ArrayList<Purchase> purchaseList = new ArrayList<>();
                            purchaseList.add(purchase);
                            consumePurchases(purchaseList);
                        }

                        // A service target opens the services PaymentActivity with service_gid;
                        // otherwise a group target opens the users_payments GroupActivity with
                        // group_gid.
                        if(serviceGid != null && !serviceGid.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("service_gid", serviceGid);
                            Base.getInstance().startModuleActivity("services", "PaymentActivity", bundle);
                        }
                        else if(groupGid != null && !groupGid.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("group_gid", groupGid);
                            Base.getInstance().startModuleActivity("users_payments", "GroupActivity", bundle);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showMessage("Error! Failure Response.");
                        Log.d(TAG, "Verification failure response = " + response);
                    }
                });
            }
        };
    }

    private void setListAdapter()
    {
        // The adapter reads the same productList and pricesList instances, so rows follow the
        // order in which those lists were filled.
        PurchaseListAdapter adapter = new PurchaseListAdapter(this, productList, pricesList);
        lvProductList.setAdapter(adapter);

        lvProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The clicked row position is turned into an SKU through listPositions.
                String sku = listPositions.get(position);
                mHelper.launchPurchaseFlow(GooglePaymentActivity.this, sku, RC_REQUEST, mPurchaseFinishedListener);
            }
        });

        lvProductList.setVisibility(View.VISIBLE);
    }

    private void consumePurchases(List<Purchase> purchaseList) {
        // All purchases are consumed in one call. The callback logs every purchase without reading
        // resultList and then builds the list.
        mHelper.consumeAsync(purchaseList, new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchaseList, List<IabResult> resultList) {
                for(Purchase purchase : purchaseList) {
                    Log.d(TAG, "Consume " + purchase.getSku() + " is success!");
                }

                setListAdapter();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Row adapter that pairs names and prices by position.
     */
    public class PurchaseListAdapter extends ArrayAdapter<String> {

        private ArrayList<String> names;
        private ArrayList<String> prices;
        private final Context context;

        public PurchaseListAdapter(Context context, ArrayList<String> names, ArrayList<String> prices) {
            super(context, R.layout.purchase_item, names);
            this.context = context;
            this.names = names;
            this.prices = prices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated for every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.purchase_item, parent, false);

            TextView tvName = (TextView) rowView.findViewById(R.id.purchase_name);

            // The bounds checks leave a field blank when its list is shorter, for example a
            // product whose price lookup failed.
            if(position < names.size())
                tvName.setText(names.get(position));

            TextView tvPrice = (TextView) rowView.findViewById(R.id.purchase_price);
            // The price font is loaded from assets again for each row.
            Typeface typeFace = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
            tvPrice.setTypeface(typeFace);

            if(position < prices.size())
                tvPrice.setText(prices.get(position));

            return rowView;
        }
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.google_payments;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // Localized title and empty-list text, falling back to the activity title and the
        // noProducts string.
        getSupportActionBar().setTitle(langs.get("sett_product_list", getTitle().toString()));
        tvNoProducts.setText(langs.get("text_no_products", getString(R.string.noProducts)));
        return langs;
    }

}

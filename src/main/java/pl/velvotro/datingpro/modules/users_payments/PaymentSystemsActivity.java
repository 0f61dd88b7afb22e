/*
 * Offers payment providers and forwards to the chosen provider's screen in the payments module. It
 * reads the optional service_gid and group_gid extras and passes both, unchanged and possibly
 * null, to the Tpay, Stripe or Google payment activity. The Tpay and Stripe buttons are hidden
 * when their configured key string is empty; the Google button is not hidden here.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;

public class PaymentSystemsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either extra may be absent: GroupActivity sends only group_gid, and ServicesActivity's
        // add-money block sends neither.
        final String serviceGid = getIntent().getStringExtra("service_gid");
        final String groupGid = getIntent().getStringExtra("group_gid");

        Button tpay = (Button) findViewById(R.id.tpay);
        Button stripe = (Button) findViewById(R.id.stripe);
        Button googlePayments = (Button) findViewById(R.id.google_payments);

        // An empty tpay_api_id resource hides the Tpay button with GONE, so it takes no space in
        // the layout; the Stripe check below works the same way.
        if (Base.getInstance().getString(R.string.tpay_api_id).isEmpty()) {
            tpay.setVisibility(View.GONE);
        }
        if (Base.getInstance().getString(R.string.stripe_publishable_key).isEmpty()) {
            stripe.setVisibility(View.GONE);
        }

        // Each provider button builds a new Bundle with both gids on every click and starts its
        // activity in the payments module.
        tpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("service_gid", serviceGid);
                bundle.putString("group_gid", groupGid);
                Base.getInstance().startModuleActivity("payments", "TpayPaymentActivity", bundle);
            }
        });
        stripe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("service_gid", serviceGid);
                bundle.putString("group_gid", groupGid);
                Base.getInstance().startModuleActivity("payments", "StripePaymentActivity", bundle);
            }
        });
        googlePayments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("service_gid", serviceGid);
                bundle.putString("group_gid", groupGid);
                Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment_systems;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        // Keeps the base language setup, then sets the action bar title from
        // title_activity_systems with the current title as the default.
        LanguagePages languagePages = super.setLangs();
        //set custom titles
        getSupportActionBar().setTitle(languagePages.get("title_activity_systems", getTitle().toString()));

        return languagePages;
    }
}

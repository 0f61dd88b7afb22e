/*
 * Bridges TpayPaymentActivity and the Tpay library's TpayActivity. onCreate builds a TpayPayment
 * from the amount and crc extras, the API id and security code in string resources, and the
 * signed-in user's email and name. On recreation it instead restores the saved builder, and in
 * both cases it launches TpayActivity for result. That result is translated into RESULT_OK or
 * RESULT_CANCELED for the caller, and then this screen finishes.
 */
package pl.velvotro.datingpro.modules.payments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tpay.android.library.web.TpayActivity;
import com.tpay.android.library.web.TpayPayment;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Activity meant to present payment activity in app
 */
public class TpayTransactionActivity extends AppCompatActivity {

    /**
     * Request code that ties TpayActivity's result to the handling in onActivityResult.
     */
    private static final int TPAY_PAYMENT_REQUEST = 119;

    /**
     * Kept as a field so onSaveInstanceState can store it and a recreated activity can rebuild the
     * same payment.
     */
    private TpayPayment.Builder paymentBuilder;

    public TpayTransactionActivity() {
        super();
        paymentBuilder = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpay_transaction);

        Intent preIntent = getIntent();

        String amount = preIntent.getStringExtra("amount");
        String crc = preIntent.getStringExtra("crc");
        String description = LanguagePages.getInstance().get("error_invalid_account", getString(R.string.payment_tpay_description));

        // Only a fresh start builds the payment from the intent and user data; on recreation the
        // saved builder is reused.
        if (savedInstanceState == null) {

            // Calculate user data for payment
            User customer = AuthUser.getInstance();

            paymentBuilder = new TpayPayment.Builder()
                    .setId(Base.getInstance().getString(R.string.tpay_api_id))
                    .setAmount(amount)
                    .setCrc(crc)
                    .setSecurityCode(Base.getInstance().getString(R.string.tpay_api_security_code))
                    .setDescription(description)
                    .setClientEmail(customer.getEmail())
                    .setClientName(customer.getName());
        } else {
            paymentBuilder = (TpayPayment.Builder) savedInstanceState.getParcelable("EXTRA_TPAY_PAYMENT");
        }

        // Runs on every onCreate, so after recreation the Tpay screen is launched again with the
        // same payment.
        Intent payIntent = new Intent(this, TpayActivity.class);
        TpayPayment tpayPayment = paymentBuilder.create();

        payIntent.putExtra("EXTRA_TPAY_PAYMENT", tpayPayment);
        startActivityForResult(payIntent, TPAY_PAYMENT_REQUEST);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_TPAY_PAYMENT", paymentBuilder);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case TPAY_PAYMENT_REQUEST:
                // Any non-OK result, including the user backing out, is reported upward as
                // RESULT_CANCELED, so the caller credits nothing.
                if (resultCode == RESULT_OK) {
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                } else {
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                }

                finish();
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * A card-entry LinearLayout that finds its four EditText fields and its save button once inflated,
 * and exposes them through IPaymentForm. The card number and CVC are returned as raw text; month
 * and year are parsed to Integer, or null. Tapping save hands this form to the hosting
 * StripePaymentActivity.
 */
package pl.velvotro.datingpro.modules.payments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.velvotro.datingpro.modules.payments.models.IPaymentForm;

/**
 * The card form of the Stripe screen: number, expiry month and year, CVC; its button hands the
 * form to StripePaymentActivity.saveCreditCard.
 */
public class CardForm extends LinearLayout implements IPaymentForm {

    private EditText mNumberView;
    private EditText mMonthView;
    private EditText mYearView;
    private EditText mCvcView;

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fields exist only after inflation; the getters fail if they are called before this
        // runs.
        mNumberView = (EditText) findViewById(R.id.card_number);
        mMonthView = (EditText) findViewById(R.id.exp_month);
        mYearView = (EditText) findViewById(R.id.exp_year);
        mCvcView = (EditText) findViewById(R.id.cvc);

        // The cast needs the view's Context to be a StripePaymentActivity. In any other host, a
        // tap throws ClassCastException.
        findViewById(R.id.save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StripePaymentActivity) getContext()).saveCreditCard(CardForm.this);
            }
        });
    }

    @Override
    public String getCardNumber() {
        return mNumberView.getText().toString();
    }

    @Override
    public Integer getExpMonth() {
        return number(mMonthView);
    }

    @Override
    public Integer getExpYear() {
        return number(mYearView);
    }

    @Override
    public String getCvc() {
        return mCvcView.getText().toString();
    }

    /** The field's whole number, or null when it holds none. */
    private static Integer number(EditText view) {
        try {
            // The text is trimmed, so " 7 " gives 7. An empty field, "7a" or a value beyond int
            // range makes valueOf throw, and the method returns null.
            return Integer.valueOf(view.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

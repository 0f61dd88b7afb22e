// Stand-in for the Tpay Android library (com.tpay.android.library.web): billing answers unpaid. The activity shows
// no payment page, reaches no server and finishes at once with RESULT_CANCELED.
package com.tpay.android.library.web;

import android.app.Activity;
import android.os.Bundle;

public class TpayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

/*
 * Takes a confirmation code, submitted from either the button or the keyboard action, and sends it
 * through UsersApiClient.confirm. Once the server accepts it, Base is re-initialised, then the
 * main screen is started and this one finished, whatever that re-initialisation returns. A
 * rejected code only hides progress and shows the errors.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * A confirm screen.
 */
public class ConfirmActivity extends BaseActivity {

    // UI references.
    private EditText mCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCodeView = (EditText) findViewById(R.id.code);
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The action fires for the layout's confirm IME action id or for IME_NULL, which
                // hardware Enter reports. Returning true consumes the event; other actions fall
                // through.
                if (id == R.id.confirm || id == EditorInfo.IME_NULL) {
                    attemptConfirm();
                    return true;
                }
                return false;
            }
        });

        Button mConfirmButton = (Button) findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_confirm;
    }

    /**
     * Empty input is the only local check, so any non-empty code, even whitespace, is sent.
     */
    private void attemptConfirm() {
        // Reset errors.
        mCodeView.setError(null);

        // Store values at the time of the confirm attempt.
        String code = mCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a confirmation code was entered.
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.error_empty_confirm_code));
            focusView = mCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to confirm and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the confirmation request.
            showProgress(true);

            UsersApiClient.getInstance().confirm(code, new UsersResponseHandler() {

                @Override
                public void onSuccess(String[] messages) {
                    // Progress is not turned off on success. Both init outcomes open MainActivity
                    // and finish this activity, so the indicator leaves with the screen.
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            Base.getInstance().startApplicationActivity("MainActivity");

                            finish();
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            Base.getInstance().startApplicationActivity("MainActivity");

                            finish();
                        }
                    });
                }

                @Override
                public void onFailure(String[] errors) {
                    // On rejection the screen stays open and keeps the code, so the user can
                    // correct it and retry.
                    showProgress(false);
                    showMessages(errors);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // After the base teardown, the delegate returned by getDelegate is also notified.
        super.onDestroy();

        getDelegate().onDestroy();
    }

}

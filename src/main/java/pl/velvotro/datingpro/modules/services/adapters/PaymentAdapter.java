/*
 * Supplies the payment screen's rows: a fixed frame around a variable list of service parameters.
 * Row 0 is the balance and row 1 the service name. One row follows for each template admin
 * parameter, then the cost row, then the submit row. The is* predicates map a position to its kind
 * and are shared by getItemViewType, onBindViewHolder and the activity's span lookup, so a layout
 * change must update them together. Nothing is bound until setService supplies the service. The
 * submit row either sends the user to top up or asks for confirmation and calls
 * PaymentActivity.paymentService.
 */
package pl.velvotro.datingpro.modules.services.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.services.PaymentActivity;
import pl.velvotro.datingpro.modules.services.R;
import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.services.models.Template;
import pl.velvotro.datingpro.modules.services.models.TemplateParameter;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; cost rows reuse the service row's layout and
     * holder.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_NAME = 1;
    private final int TYPE_SERVICE = 2;
    private final int TYPE_COST = 3;
    private final int TYPE_SUBMIT = 4;


    /**
     * Balance; null means unknown, is shown as "...", and counts as insufficient at submit.
     */
    private Double account = null;
    private Service mService = null;
    /**
     * Template admin parameters in display order; the row at position p shows index p - 2.
     */
    private ArrayList<TemplateParameter> mDataset = new ArrayList<>();

    private PaymentActivity mActivity;
    /**
     * Mirrors the activation switch; it starts true to match the switch's setChecked(true) in
     * SubmitViewHolder, so buying without touching the switch activates immediately.
     */
    private boolean mActivateImmediately = true;

    public PaymentAdapter(PaymentActivity activity, Double account) {
        super();

        mActivity = activity;
        this.account = account;
    }

    /**
     * Cost rows get a ServiceViewHolder, which is why onBindViewHolder casts them to that type; a
     * viewType outside the five ids returns null.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        if (viewType == TYPE_ACCOUNT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_account_item, parent, false);
            holder = new AccountViewHolder(v);
        }
        else if (viewType == TYPE_NAME) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_name, parent, false);
            holder = new NameViewHolder(v);
        }
        else if (viewType == TYPE_SERVICE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
            holder = new ServiceViewHolder(v);
        }
        else if (viewType == TYPE_COST) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_form, parent, false);
            holder = new ServiceViewHolder(v);
        }
        else if (viewType == TYPE_SUBMIT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
            holder = new SubmitViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Before setService the four fixed rows exist but keep whatever their inflated layouts
        // show.
        if (mService == null) return;

        if (isAccount(position)) {
            AccountViewHolder mHolder = (AccountViewHolder) holder;

            String currencyAbbr = String.valueOf(((Map)Settings.getInstance().getProperties().get("currency")).get("abbr"));

            Context myContext = mHolder.mAccount.getContext();
            final String default_text_account = myContext.getString(R.string.text_account);

            // Whole numbers lose the trailing zero: 12.0 prints as "12.0", the regex strips ".0"
            // and "12" plus the currency abbreviation remains, while 12.5 does not match and stays
            // as is.
            mHolder.mAccount.setText(account != null ? String.valueOf(account).replaceAll("\\.0*$", "") + " " + currencyAbbr : "...");

            // Tapping the balance opens users_payments' PaymentSystemsActivity for this service's
            // gid.
            mHolder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("service_gid", mService.getGid());
                    Base.getInstance().startModuleActivity("users_payments", "PaymentSystemsActivity", bundle);
                }
            });
        }
        else if (isName(position)) {
            NameViewHolder mHolder = (NameViewHolder) holder;

            mHolder.mName.setText(mService.getName());
        }
        else if (isService(position)) {
            ServiceViewHolder mHolder = (ServiceViewHolder) holder;

            // Example: with three parameters, positions 2, 3 and 4 read indices 0, 1 and 2.
            TemplateParameter parameter = mDataset.get(position - 2);

            mHolder.mName.setText(parameter.getName());

            Object value = parameter.getValue();
            // A null value is shown as "-".
            mHolder.mValue.setText(value != null ? String.valueOf(value) : "-");
        }
        else if (isCost(position)) {
            ServiceViewHolder mHolder = (ServiceViewHolder) holder;

            String currencyAbbr = String.valueOf(((Map)Settings.getInstance().getProperties().get("currency")).get("abbr"));

            Context myContext = mHolder.mValue.getContext();
            final String default_text_account = myContext.getString(R.string.text_account);

            // Label uses the field_cost translation with the string resource as fallback.
            mHolder.mName.setText(
                    LanguagePages.getInstance().get(
                            "field_cost",
                            mHolder.mName.getContext().getString(R.string.field_cost)
                    )
            );

            // Shows the price, then a space and the currency abbreviation from the settings.
            mHolder.mValue.setText(String.valueOf(
                mService.getPrice() + " " + currencyAbbr
            ));
        }
        else if (isSubmit(position)) {
            SubmitViewHolder mHolder = (SubmitViewHolder) holder;

            mHolder.tvActivateImmediately.setText(
                    LanguagePages.getInstance().get(
                            "activate_immediately",
                            mHolder.mActivateImmediately.getContext().getString(R.string.text_activate_immediately)
                    )
            );

            mHolder.mSubmit.setText(
                    LanguagePages.getInstance().get(
                            "btn_write_off",
                            mHolder.mSubmit.getContext().getString(R.string.text_write_off)
                    )
            );

            // Stores the choice in the adapter field, so the confirmation dialog reads the latest
            // switch position.
            mHolder.mActivateImmediately.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mActivateImmediately = b;
                }
            });

            mHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unknown balance is treated as insufficient
                    if (account == null || account < mService.getPrice()) {
                        // Example: a balance of 10 against a price of 15 opens the payments
                        // module's GooglePaymentActivity for the activity's serviceGid, while a
                        // balance of 20 reaches the confirmation dialog.
                        Bundle bundle = new Bundle();
                        bundle.putString("service_gid", mActivity.serviceGid);
                        Base.getInstance().startModuleActivity("payments", "GooglePaymentActivity", bundle);
                    }
                    else {
                        // Confirmation dialog with translated texts; only the positive button
                        // starts the purchase.
                        AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);

                        String message;
                        String okBtn;
                        String cancelBtn;

                        message = LanguagePages.getInstance().get("text_payment_approve", "Do you really want to buy this service?");
                        okBtn = LanguagePages.getInstance().get("btn_ok", "Ok");
                        cancelBtn = LanguagePages.getInstance().get("action_cancel");

                        ad.setMessage(message);

                        ad.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mActivity.paymentService(mService.getGid(), mActivateImmediately);
                            }
                        });

                        ad.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // Back press or an outside touch cancels the dialog and just dismisses it,
                        // like the negative button.
                        ad.setCancelable(true);

                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });

                        ad.show();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per parameter, even before a service is loaded.
        return mDataset.size() + 4;
    }

    /**
     * The TYPE_ACCOUNT fallback only applies beyond getItemCount, since the five predicates cover
     * positions 0 to size + 3.
     */
    @Override
    public int getItemViewType(int position) {
        if (isAccount(position)) {
            return TYPE_ACCOUNT;
        }
        else if (isName(position)) {
            return TYPE_NAME;
        }
        else if (isService(position)) {
            return TYPE_SERVICE;
        }
        else if (isCost(position)) {
            return TYPE_COST;
        }
        else if (isSubmit(position)) {
            return TYPE_SUBMIT;
        }
        else {
            return TYPE_ACCOUNT;
        }
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isName(int position) {
        return position == 1;
    }

    /**
     * Parameter rows fill positions 2 through size + 1; with an empty list none match and the cost
     * row sits at 2.
     */
    public boolean isService(int position) {
        return position > 1 && position < mDataset.size() + 2;
    }

    public boolean isCost(int position) {
        return position == mDataset.size() + 2;
    }

    public boolean isSubmit(int position) {
        return position == mDataset.size() + 3;
    }

    /**
     * Called from the activity's observer callback; rebinds all rows, not only the balance row.
     */
    public void setAccount(Double value) {
        account = value;
        this.notifyDataSetChanged();
    }

    /**
     * Appends the template's admin parameters to mDataset and rebinds, which also moves the cost
     * and submit rows down by the number added.
     */
    public void setService(Service service) {

        mService = service;

        Template template = service.getTemplate();
        for (TemplateParameter parameter : template.getAdminData()) {
            mDataset.add(parameter);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Empties the parameter list without notifying; the activity calls it in onDestroy.
     */
    public void clearData() {
        mDataset.clear();
    }

    /**
     * Common base type so onCreateViewHolder can return any row holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private TextView mAddMoney;
        private RelativeLayout mCardView;

        AccountViewHolder(View itemView) {
            super(itemView);

            mAccount = (TextView) itemView.findViewById(R.id.account);
            mAddMoney = (TextView) itemView.findViewById(R.id.services_add_money);
            mCardView = (RelativeLayout) itemView.findViewById(R.id.account_block);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        TextView mName;

        NameViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;

        ServiceViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
            mValue = (TextView) itemView.findViewById(R.id.value);
        }
    }

    public static class CostViewHolder extends ViewHolder {
        TextView mName;
        TextView mValue;

        CostViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.name);
            mValue = (TextView) itemView.findViewById(R.id.value);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {
        TextView tvActivateImmediately;
        Switch mActivateImmediately;
        Button mSubmit;

        SubmitViewHolder(View itemView) {
            super(itemView);

            this.tvActivateImmediately = (TextView) itemView.findViewById(R.id.text_activate_immediately);
            this.mActivateImmediately = (Switch) itemView.findViewById(R.id.activate_immediately);

            this.mActivateImmediately.setChecked(true);

            this.mSubmit = (Button) itemView.findViewById(R.id.write_off);
        }
    }
}

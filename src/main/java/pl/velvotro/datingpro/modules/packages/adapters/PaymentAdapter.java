/*
 * Renders the payment form as one list: the account balance, the package name, one row per
 * service, the total cost and a pay button. Each row's kind is derived from its position by the
 * is* predicates, which getItemViewType, onBindViewHolder and the activity's span lookup all
 * share. setPackage fills the service list and setAccount updates the balance, each followed by a
 * full redraw. The submit row sends the package gid back to PaymentActivity.paymentPackage.
 */
package pl.velvotro.datingpro.modules.packages.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.packages.PaymentActivity;
import pl.velvotro.datingpro.modules.packages.R;
import pl.velvotro.datingpro.modules.packages.models.Package;
import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.services.models.TemplateParameter;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int
            TYPE_ACCOUNT = 0,
            TYPE_NAME = 1,
            TYPE_SERVICES = 2,
            TYPE_COST = 3,
            TYPE_SUBMIT = 4;

    /**
     * Balance shown in the account row; null is shown as "...".
     */
    private Double account = null;
    private PaymentActivity mActivity;
    private Package mPackage = null;
    /**
     * Services copied from the package; their count fixes where the cost and submit rows fall.
     */
    private ArrayList<Service> mServices = new ArrayList<>();

    public PaymentAdapter(PaymentActivity activity, Double account) {
        mActivity = activity;
        this.account = account;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        // An unmatched type would leave holder null, but getItemViewType only returns these five
        // codes.
        if (viewType == TYPE_ACCOUNT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.packages_account_item, parent, false);
            holder = new AccountViewHolder(v);
        } else if (viewType == TYPE_NAME) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_name, parent, false);
            holder = new NameViewHolder(v);
        } else if (viewType == TYPE_SERVICES) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_services, parent, false);
            holder = new ServicesViewHolder(v);
        } else if (viewType == TYPE_COST) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_form, parent, false);
            holder = new CostViewHolder(v);
        } else if (viewType == TYPE_SUBMIT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
            holder = new SubmitViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (isAccount(position)) {
            AccountViewHolder mHolder = (AccountViewHolder) holder;
            // The currency abbreviation is read from the "currency" map in the app settings and
            // appended to the amount.
            Map<String, Object> currency = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");
            String abbr = String.valueOf(currency.get("abbr"));
            mHolder.mAccount.getContext().getString(R.string.text_account);

            // The regex strips only a trailing dot followed by zeros, so 25.0 prints as "25" while
            // 12.5 stays "12.5", each followed by the abbreviation.
            mHolder.mAccount.setText(account != null ? (String.valueOf(account)).replaceAll("\\.0*$", "") + " " + abbr : "...");
        } else if (isName(position)) {
            NameViewHolder mHolder = (NameViewHolder) holder;
            mHolder.mName.setText(mPackage.getName());
        } else if (isServices(position)) {
            ServicesViewHolder mHolder = (ServicesViewHolder) holder;
            // Service rows start at position 2, so position 2 maps to the first service.
            Service service = mServices.get(position - 2);
            mHolder.mName.setText(service.getName());
            TemplateParameter[] options = service.getTemplate().getAdminData();
            ArrayList<String> value = new ArrayList<>();
            // Options are joined as "name: value, name: value"; a service with none hides the
            // options line.
            if (options.length > 0) {
                for (TemplateParameter option : options) {
                   value.add(option.getName() + ": " + option.getValue().toString());
                }
                mHolder.mOptions.setText(TextUtils.join(", ", value));
                mHolder.mOptions.setVisibility(View.VISIBLE);
            } else {
                mHolder.mOptions.setVisibility(View.GONE);
            }
        } else if (isCost(position)) {
            CostViewHolder mHolder = (CostViewHolder) holder;
            Map<String, Object> currency = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");
            String abbr = String.valueOf(currency.get("abbr"));
            // The full price is the sum of the package's service prices, shown next to the
            // package's own price; services priced 10 and 5.5 give "15.5" plus the abbreviation.
            float full = 0;
            for (Service service : mPackage.getServices()) {
               full += service.getPrice();
            }
            mHolder.mFull.setText(String.valueOf(full) + " " + abbr);
            mHolder.mValue.setText(String.valueOf(mPackage.getPrice()) + " " + abbr);
        } else if (isSubmit(position)) {
            SubmitViewHolder mHolder = (SubmitViewHolder) holder;
            // The listener is set again on each bind and reads mPackage at click time, so it pays
            // for whichever package is held then.
            mHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.paymentPackage(mPackage.getGid());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per service; with three services the count is 7, with services
        // at 2 to 4, cost at 5 and submit at 6.
        return 4 + mServices.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Account is the default, though every position below getItemCount matches one of the
        // predicates.
        int type = TYPE_ACCOUNT;
        if (isAccount(position)) {
            type = TYPE_ACCOUNT;
        } else if (isName(position)) {
            type = TYPE_NAME;
        } else if (isServices(position)) {
            type = TYPE_SERVICES;
        } else if (isCost(position)) {
            type = TYPE_COST;
        } else if (isSubmit(position)) {
            type = TYPE_SUBMIT;
        }
        return type;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private TextView mAddMoney;
        AccountViewHolder(View itemView) {
            super(itemView);
            mAccount = (TextView) itemView.findViewById(R.id.account);
            mAddMoney = (TextView) itemView.findViewById(R.id.packages_add_money);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        private TextView mName;
        NameViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
        }
    }

    public static class ServicesViewHolder extends ViewHolder {
        private TextView mName;
        private TextView mOptions;

        ServicesViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mOptions = (TextView) itemView.findViewById(R.id.options);
        }
    }

    public static class CostViewHolder extends ViewHolder {
        TextView mFull;
        TextView mValue;

        CostViewHolder(View itemView) {
            super(itemView);
            mFull = (TextView) itemView.findViewById(R.id.full);
            mValue = (TextView) itemView.findViewById(R.id.value);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {
        Button mSubmit;

        SubmitViewHolder(View itemView) {
            super(itemView);
            // The pay button whose click onBindViewHolder wires to paymentPackage.
            mSubmit = (Button) itemView.findViewById(R.id.write_off);
        }
    }

    /**
     * Position predicates, also used by PaymentActivity to choose full-width rows; the service
     * range depends on mServices, so cost and submit move once setPackage adds services.
     */
    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isName(int position) {
        return position == 1;
    }

    public boolean isServices(int position) {
        // True for 2 through 1 plus the number of services; with no services no position
        // qualifies.
        return position > 1 && position < 2 + mServices.size();
    }

    public boolean isCost(int position) {
        return position == 2 + mServices.size();
    }

    public boolean isSubmit(int position) {
        return position == 3 + mServices.size();
    }

    /**
     * Called from PaymentActivity.update; it redraws every row, not just the account row.
     */
    public void setAccount(Double value) {
        this.account = value;
        notifyDataSetChanged();
    }

    /**
     * Services are appended to mServices, which only clearData empties, and the list is then
     * redrawn with its new length.
     */
    public void setPackage(Package mPackage) {
        this.mPackage = mPackage;

        for (Service service : this.mPackage.getServices()) {
           mServices.add(service);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the package and services without notifying the list; called from
     * PaymentActivity.onDestroy.
     */
    public void clearData() {
        mPackage = null;
        mServices.clear();
    }
}

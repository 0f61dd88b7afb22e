/*
 * Backs the account screen's list. Row 0 shows the account balance with an add-money link. It is
 * followed by one row for each service inside each user package, then one row for each standalone
 * service. Every row other than 0 is a map in mDataset with the keys "type", "userService" and
 * "offset", plus "package" for package rows, and adapter position p reads index p - 1.
 * getItemViewType reads the stored type, so onCreateViewHolder inflates the matching layout and
 * onBindViewHolder casts to the matching holder class.
 */
package pl.velvotro.datingpro.modules.users_payments.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.packages.models.UserPackage;
import pl.velvotro.datingpro.modules.services.models.UserService;
import pl.velvotro.datingpro.modules.users_payments.AccountActivity;
import pl.velvotro.datingpro.modules.users_payments.R;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

    /**
     * View type ids; 1 and 2 are also stored under each row map's "type" key and compared back in
     * isService and isPackage.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_SERVICE = 1;
    private final int TYPE_PACKAGE = 2;
    /**
     * The constructor turns a null balance into 0. setAccount can set it back to null, and the
     * account row then shows "..." instead of an amount.
     */
    private Double account = null;
    private ArrayList<HashMap<String, Object>> mDataset = new ArrayList<>();
    private AccountActivity mActivity;

    public AccountAdapter(AccountActivity activity, Double account) {
        mActivity = activity;
        this.account = (account != null) ? account : 0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any other viewType, but getItemViewType only ever returns the three
        // constants.
        ViewHolder mViewHolder = null;

        if (viewType == TYPE_ACCOUNT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
            LanguagePages languagePages = LanguagePages.getInstance();
            TextView accountTitle = (TextView) v.findViewById(R.id.account_title);
            // Each label is looked up in LanguagePages by key, with the bundled string resource as
            // the fallback; it is set once at inflation because it does not depend on position.
            accountTitle.setText(languagePages.get("services_your_account", mActivity.getString(R.string.text_account)));
            TextView accountAddMoney = (TextView) v.findViewById(R.id.services_add_money);
            accountAddMoney.setText(languagePages.get("services_add_money", mActivity.getString(R.string.text_add_money)));

            mViewHolder = new AccountViewHolder(v);
        } else if (viewType == TYPE_SERVICE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_service_item, parent, false);
            mViewHolder = new ServiceViewHolder(v);
        } else if (viewType == TYPE_PACKAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_package_item, parent, false);
            mViewHolder = new PackageViewHolder(v);
        }

        return mViewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isAccount(position)) {
            AccountViewHolder mHolder = (AccountViewHolder)holder;

            Settings settings = Settings.getInstance();
            // The currency comes from the app Settings properties under "currency"; the cast
            // assumes that value is a map.
            Map<String, Object> currencySettings = (Map<String, Object>) settings.getProperties().get("currency");

            String abbr;
            // Falls back to "USD" both when the currency map is missing and when it has no "abbr"
            // entry; the map value is checked because String.valueOf(null) yields the text "null".
            if (currencySettings != null) {
                abbr = String.valueOf(currencySettings.get("abbr"));
                if (currencySettings.get("abbr") == null) {
                    abbr = "USD";
                }
            } else {
                abbr = "USD";
            }

            String strAccountText = mHolder.mAccount.getContext().getString(R.string.text_account) ;
            // The regex drops a trailing dot followed only by zeros, so 12.0 shows as "12 USD"
            // while 12.5 stays "12.5 USD".
            mHolder.mAccount.setText((account != null)?
                    String.valueOf(account).replaceAll("\\.0*$", "") + " " + abbr :
                    "...");

            // A new listener is set on every bind, replacing any listener left on this recycled
            // holder.
            mHolder.mAddMoney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Base baseApp = Base.getInstance();
                    baseApp.startModuleActivity("users_payments", "PaymentSystemsActivity");
                }
            });

        } else if (isService(position)) {
            ServiceViewHolder mHolder = (ServiceViewHolder)holder;
            // The row map sits one index below the adapter position because position 0 is the
            // account row.
            final UserService userService = (UserService)mDataset.get(position - 1).get("userService");
            int offset = (Integer)mDataset.get(position - 1).get("offset");

            // Only the first standalone service (offset 0) shows the section heading, so the
            // heading appears once above the service block.
            if (offset == 0) {
                mHolder.mTitle.setText(LanguagePages.getInstance().get("services", mHolder.mTitle.getContext().getString(R.string.header_services)));
                mHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                mHolder.mTitle.setVisibility(View.GONE);
            }
            mHolder.mName.setText(userService.getName());
            mHolder.mDescription.setText(userService.getDescription());
            if (userService.isActive()) {
                mHolder.mActivate.setVisibility(View.VISIBLE);
                mHolder.mActivated.setVisibility(View.GONE);
            } else {
                mHolder.mActivate.setVisibility(View.GONE);
                mHolder.mActivated.setVisibility(View.VISIBLE);
            }

            // The listener captures the service bound now, so a recycled holder always activates
            // the service of the row it currently shows.
            mHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.activateService(userService);
                }
            });
        } else if (isPackage(position)) {
            PackageViewHolder mHolder = (PackageViewHolder)holder;
            int offset = (Integer)mDataset.get(position - 1).get("offset");

            // The package name is shown only on each package's first row and hidden on its later
            // rows, so the name heads its group.
            if (offset == 0) {
                UserPackage userPackage = (UserPackage)mDataset.get(position - 1).get("package");
                mHolder.mPackageName.setText(userPackage.getName());
                mHolder.mPackageName.setVisibility(View.VISIBLE);
            } else {
                mHolder.mPackageName.setVisibility(View.GONE);
            }

            // Package rows bind the same service fields and activation click as standalone service
            // rows.
            final UserService userService = (UserService)mDataset.get(position - 1).get("userService");
            mHolder.mName.setText(userService.getName());
            mHolder.mDescription.setText(userService.getDescription());

            if (userService.isActive()) {
                mHolder.mActivate.setVisibility(View.VISIBLE);
                mHolder.mActivated.setVisibility(View.GONE);
            } else {
                mHolder.mActivate.setVisibility(View.GONE);
                mHolder.mActivated.setVisibility(View.VISIBLE);
            }

            mHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.activateService(userService);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the account row, which is present even when mDataset is empty.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order, so isService and isPackage are never called for position 0,
        // where index p - 1 would be -1.
        int type = TYPE_ACCOUNT;

        if (isAccount(position)) {
            type = TYPE_ACCOUNT;
        } else if (isService(position)) {
            type = TYPE_SERVICE;
        } else if (isPackage(position)) {
            type = TYPE_PACKAGE;
        }

        return type;
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isService(int position) {
        // The stored type is an Integer; it is converted to text and parsed back, so a row without
        // a "type" entry throws NumberFormatException on the text "null".
        return Integer.parseInt(String.valueOf(mDataset.get(position - 1).get("type"))) == TYPE_SERVICE;
    }

    public boolean isPackage(int position) {
        return Integer.parseInt(String.valueOf(mDataset.get(position - 1).get("type"))) == TYPE_PACKAGE;
    }

    public void setAccount(Double _account) {
        // notifyDataSetChanged rebinds every row, not only the account row.
        account = _account;

        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows: one for each service inside each package, then one for each standalone
     * service. Offset counts 0, 1, 2... within each package and restarts at 0 for the next package
     * and for the service block. For example, packages holding 2 and 1 services plus 2 standalone
     * services give offsets 0, 1 then 0 then 0, 1, which makes 6 rows in getItemCount.
     */
    public void setServices(UserService[] userServices, UserPackage[] userPackages) {
        // Clearing first makes each call a full replacement rather than an append.
        mDataset.clear();

        // Fill in packages
        int sortOffset = 0;
        // A null array in either argument throws NullPointerException in its for-each loop.
        for (UserPackage userPackage : userPackages) {
            UserService[] packageServices = userPackage.getUserServices();

            // Reset for each package, so offset 0 marks that package's first row.
            sortOffset = 0;
            for (UserService userService : packageServices) {
                HashMap<String, Object> hPackage = new HashMap<>();
                hPackage.put("type", TYPE_PACKAGE);
                hPackage.put("userService", userService);
                hPackage.put("package", userPackage);
                // The post-increment stores the current value and then advances, so the offsets
                // run 0, 1, 2 within the group.
                hPackage.put("offset", sortOffset++);
                mDataset.add(hPackage);
            }
        }

        // Fill in services
        sortOffset = 0;
        for (UserService userService : userServices) {
            HashMap<String, Object> hService = new HashMap<>();
            hService.put("type", TYPE_SERVICE);
            hService.put("userService", userService);
            hService.put("offset", sortOffset++);
            mDataset.add(hService);
        }

        this.notifyDataSetChanged();
    }

    public void updateService(UserService userService) {
        for (int i = 0; i < mDataset.size(); i++) {
            // Rows are matched by id, and only the first row with a matching id is replaced; later
            // rows carrying the same id keep their old object.
            if (((UserService)mDataset.get(i).get("userService")).getId() == userService.getId()) {
                mDataset.get(i).put("userService", userService);
                // The adapter is notified only when a row matched; with no match, the list is left
                // unchanged and nothing is redrawn.
                this.notifyDataSetChanged();
                break;
            }
        }
    }

    public void clearData() {
        // This does not notify the RecyclerView, so it keeps showing the old rows until the next
        // notify call.
        mDataset.clear();
    }

    /**
     * Holds the views of the user_package_item layout, looked up once so that binding does not
     * repeat findViewById.
     */
    public static class PackageViewHolder extends ViewHolder {
        TextView mPackageName;
        TextView mName;
        TextView mDescription;
        TextView mActivate;
        ImageButton mActivated;

        PackageViewHolder(View itemView) {
            super(itemView);
            mPackageName = (TextView)itemView.findViewById(R.id.package_name);
            mName = (TextView)itemView.findViewById(R.id.name);
            mDescription = (TextView)itemView.findViewById(R.id.description);
            mActivate = (TextView)itemView.findViewById(R.id.activate);
            mActivated = (ImageButton)itemView.findViewById(R.id.activated);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        TextView mTitle;
        TextView mName;
        TextView mDescription;
        TextView mActivate;
        ImageButton mActivated;

        ServiceViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView)itemView.findViewById(R.id.services_title);
            mName = (TextView)itemView.findViewById(R.id.name);
            mDescription = (TextView)itemView.findViewById(R.id.description);
            mActivate = (TextView)itemView.findViewById(R.id.activate);
            mActivated = (ImageButton)itemView.findViewById(R.id.activated);
        }
    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        /**
         * The whole account block is the add-money click target.
         */
        private RelativeLayout mAddMoney;

        AccountViewHolder(View itemView) {
            super(itemView);
            mAccount = (TextView)itemView.findViewById(R.id.account);
            mAddMoney = (RelativeLayout)itemView.findViewById(R.id.account_block);
        }
    }

    /**
     * Common base type that lets the adapter be declared over one holder class for all three row
     * layouts.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

/*
 * Fills a RecyclerView with the purchasable packages first and the services after them, each kind
 * in its own card layout with a section title shown only on the first card of its kind.
 * setServices loads both lists, and isPackage and isService turn an adapter position into a list
 * and an index. getItemViewType picks the holder that onCreateViewHolder builds and
 * onBindViewHolder fills. Tapping a card starts the payment screen of the packages or services
 * module and passes that item's gid in a Bundle.
 */
package pl.velvotro.datingpro.modules.users_payments.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.packages.models.Package;
import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.services.models.TemplateParameter;
import pl.velvotro.datingpro.modules.users_payments.R;

/**
 * View types come from isService and isPackage. With 2 packages and 3 services, positions 0 and 1
 * are packages and positions 2 to 4 are services.
 */
public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {
    private final int
            TYPE_SERVICE = 0,
            TYPE_PACKAGE = 1;

    private Fragment mFragment;

    private ArrayList<Service> mServices = new ArrayList<>();
    private ArrayList<Package> mPackages = new ArrayList<>();

    public ServicesAdapter(Fragment context) {
        super();
        mFragment = context;
    }

    /**
     * Common holder type, so the adapter can be typed on one class while each row is a
     * ServiceViewHolder or a PackageViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the service card's views once, so binding does no findViewById calls.
     */
    public static class ServiceViewHolder extends ViewHolder {
        private RelativeLayout mCard;

        private TextView mTitle;
        private TextView mName;
        private TextView mServiceActive;
        private TextView mDescription;
        private TextView mOptions;

        private ImageButton mPay;

        ServiceViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.services_title);
            mName = (TextView) itemView.findViewById(R.id.name);
            mServiceActive = (TextView) itemView.findViewById(R.id.tvServiceActive);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mOptions = (TextView) itemView.findViewById(R.id.options);
            mPay = (ImageButton) itemView.findViewById(R.id.pay);
            mCard = (RelativeLayout) itemView.findViewById(R.id.service_box);
        }

        private String serviceGid;
    }

    /**
     * Holds the package card's views. The title is only shown or hidden here; its text is never
     * set in code.
     */
    public static class PackageViewHolder extends ViewHolder {
        private RelativeLayout mCard;

        private TextView mTitle;
        private TextView mName;
        private TextView mPeriod;


        private ImageButton mPay;

        PackageViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.packages_title);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPeriod = (TextView) itemView.findViewById(R.id.period);
            mPay = (ImageButton) itemView.findViewById(R.id.pay);
            mCard = (RelativeLayout) itemView.findViewById(R.id.package_box);

        }
    }

    /**
     * Chooses the layout by the type from getItemViewType. Inflating with attachToRoot false lets
     * the RecyclerView attach the row itself.
     */
    @Override
    public ServicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        View v;

        if(viewType == TYPE_SERVICE){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item, parent, false);
            holder = new ServicesAdapter.ServiceViewHolder(v);
        } else if(viewType == TYPE_PACKAGE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item, parent, false);
            holder = new ServicesAdapter.PackageViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ServicesAdapter.ViewHolder holder, int position) {
        if(isService(position)) {
            // The cast holds because getItemViewType gave this position TYPE_SERVICE, so
            // onCreateViewHolder built a ServiceViewHolder.
            ServiceViewHolder mHolder = (ServiceViewHolder) holder;

            final Service service;
            // Services are listed after all packages
            int servicePosition = position - mPackages.size();
            service = mServices.get(servicePosition);

            // Only the first service shows the header. With 2 packages, position 2 gives
            // servicePosition 0 and gets the title, and position 3 hides it.
            if(servicePosition == 0){
                // Uses the localized "services" text, falling back to the bundled header_services
                // string.
                mHolder.mTitle.setText(LanguagePages.getInstance().get(
                        "services",
                        mHolder.mTitle.getContext().getString(R.string.header_services)));

                mHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                // Holders are reused, so the title must also be hidden again here, or a recycled
                // first card would keep showing it.
                mHolder.mTitle.setVisibility(View.GONE);
            }

            mHolder.mName.setText(service.getName());

            // The "Active" label appears only for services already purchased.
            if(service.getPurchased()){
                mHolder.mServiceActive.setText(LanguagePages.getInstance()
                        .get("text_active", "Active"));
                mHolder.mServiceActive.setVisibility(View.VISIBLE);
            } else {
                mHolder.mServiceActive.setVisibility(View.GONE);
            }

            String description = service.getDescription();

            if( !description.isEmpty() ) {
                mHolder.mDescription.setText(description);
                mHolder.mDescription.setVisibility(View.VISIBLE);
            } else {
                mHolder.mDescription.setVisibility(View.GONE);
            }

            // Each admin option becomes "name: value", and all are joined with ", ". Two options
            // a=1 and b=2 give "a: 1, b: 2". With none, the options view is hidden.
            TemplateParameter[] options = service.getTemplate().getAdminData();
            ArrayList<String> value = new ArrayList<>();
            if (options.length > 0) {
                for (TemplateParameter parameter :
                        options) {
                    value.add(parameter.getName() + ": " + parameter.getValue().toString());
                }

                mHolder.mOptions.setText(TextUtils.join(", ", value));
                mHolder.mOptions.setVisibility(View.VISIBLE);
            } else {
                mHolder.mOptions.setVisibility(View.GONE);
            }

            // service is final so the anonymous listener can capture it; each bind replaces the
            // listener left by the holder's last row.
            mHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString(
                            "service_gid",
                            service.getGid());

                    // Opens the services module's PaymentActivity, which gets the service gid
                    // under "service_gid".
                    Base.getInstance().startModuleActivity(
                            "services",
                            "PaymentActivity",
                            bundle);
                }
            });
        } else if(isPackage(position)){
            PackageViewHolder mHolder = (PackageViewHolder) holder;

            // Packages take the leading positions, so the adapter position is their list index
            // directly.
            final Package mPackage = mPackages.get(position);

            // The package title shows only on the first row of the whole list.
            if(position == 0){
                mHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                mHolder.mTitle.setVisibility(View.GONE);
            }

            mHolder.mName.setText(mPackage.getName());
            // The period reads as the localized available-days label, then ": ", then the day
            // count, for example "Available days: 30".
            mHolder.mPeriod.setText(LanguagePages.getInstance()
                    .get("text_available_days", mHolder.mPeriod.getContext().getString(R.string.text_available_days))
                            + ": "
                            + String.valueOf(mPackage.getAvailableDays())
            );

            mHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString(
                            "package_gid",
                            mPackage.getGid());

                    // Opens the packages module's PaymentActivity with the package gid under
                    // "package_gid".
                    Base.getInstance().startModuleActivity(
                            "packages",
                            "PaymentActivity",
                            bundle);
                }
            });
        }
    }

    /**
     * One row per package plus one per service; no extra header rows, as titles live inside the
     * first cards.
     */
    @Override
    public int getItemCount() {
        return
                mServices.size() +
                mPackages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return
                isService(position) ? TYPE_SERVICE : isPackage(position) ? TYPE_PACKAGE : TYPE_SERVICE;
    }

    /**
     * True for every position at or past the number of packages. With no packages the bound is -1,
     * so every position counts as a service.
     */
    public boolean isService(int position){
        if(position > (mPackages.size() - 1)){
            return true;
        }

        return false;
    }

    /**
     * True only for positions below the package count, so isService and isPackage never both hold
     * for one position.
     */
    public boolean isPackage(int position){
        if(position < (mPackages.size())){
            return true;
        }

        return false;
    }

    /**
     * Replaces both lists completely, then refreshes the view once for the new contents.
     */
    public void setServices(Service[] services, Package[] packages){
        mServices.clear();
        for (Service item:
             services) {
            mServices.add(item);
        }

        mPackages.clear();
        for (Package _package :
                packages) {
            mPackages.add(_package);
        }

        notifyDataSetChanged();
    }

    /**
     * Empties both lists without notifying the RecyclerView, so the screen changes only at a later
     * notify such as setServices.
     */
    public void clearData(){
        mServices.clear();
        mPackages.clear();
    }
}

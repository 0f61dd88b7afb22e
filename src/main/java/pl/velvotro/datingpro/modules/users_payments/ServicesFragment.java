/*
 * Shows the purchasable services and packages in a one-column list. onCreateView inflates the
 * layout, attaches the adapter held in a field, sets the grid layout from the current orientation
 * and then calls populateData. populateData starts the services and packages requests and joins
 * their two promises. The adapter therefore gets both arrays in one setServices call, and only
 * after both requests have succeeded. If either request fails, its error strings are shown through
 * the host BaseActivity. Because onCreateView calls populateData, each re-creation of the view
 * sends both requests again.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.datingpro.modules.packages.api.PackagesApiClient;
import pl.velvotro.datingpro.modules.packages.handlers.PackagesResponseHandler;
import pl.velvotro.datingpro.modules.packages.models.Package;
import pl.velvotro.datingpro.modules.services.api.ServicesApiClient;
import pl.velvotro.datingpro.modules.services.handlers.ServicesResponseHandler;
import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.users_payments.adapters.ServicesAdapter;

public class ServicesFragment extends Fragment {

    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    private View view;

    private RecyclerView mServices;
    /**
     * Built once when the fragment is constructed, so the same adapter instance is reattached each
     * time the view is recreated.
     */
    private ServicesAdapter adapter = new ServicesAdapter(this);

    public ServicesFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.fragment_services, null);

        mServices = (RecyclerView) view.findViewById(R.id.services);
        // Tells the RecyclerView that changes to the adapter's items do not change its own size,
        // so it can skip relayout of itself on such changes.
        mServices.setHasFixedSize(true);
        mServices.setAdapter(adapter);
        setRecyclerViewLayout();

        populateData();

        return view;
    }

    public void populateData() {
        // Each deferred turns one callback-based API client into a promise; the Void progress type
        // means no progress is ever reported.
        Deferred<Service[], String[], Void> servicesDeferred = new DeferredObject<>();
        Deferred<Package[], String[], Void> packagesDeferred = new DeferredObject<>();
        DeferredManager deferredManager = new DefaultDeferredManager();
        // The combined promise resolves only when both promises have resolved, and rejects as soon
        // as either one rejects.
        deferredManager
                .when(servicesDeferred.promise(), packagesDeferred.promise())
                .then(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults result) {
                        // Results are indexed in the order the promises were passed to when, so 0
                        // holds the services and 1 holds the packages.
                        Service[] services = (Service[]) result.get(0).getResult();
                        Package[] packages = (Package[]) result.get(1).getResult();

                        adapter.setServices(services, packages);
                    }
                })
                .fail(new FailCallback<OneReject>() {
                    @Override
                    public void onFail(OneReject reject) {
                        // Only the errors of the request that failed first are shown, and only while
                        // the fragment is attached. The host activity must be a BaseActivity.
                        String[] errors = (String[]) reject.getReject();
                        if (getContext() != null) {
                            ((BaseActivity)getContext()).showMessages(errors);
                        }
                    }
                });

        ServicesApiClient servicesApiClient = ServicesApiClient.getInstance();
        servicesApiClient.getServices(new ServicesResponseHandler() {
            @Override
            public void onSuccess(Service[] services) {
                // Resolving here delivers the services array as result 0 of the combined promise.
                servicesDeferred.resolve(services);
            }

            @Override
            public void onFailure(String[] errors) {
                // Rejecting either deferred is enough to trigger the fail callback above, even if
                // the other request later succeeds.
                servicesDeferred.reject(errors);
            }
        });

        PackagesApiClient packagesApiClient = PackagesApiClient.getInstance();
        packagesApiClient.getPackages(new PackagesResponseHandler() {
            @Override
            public void onSuccess(Package[] packages) {
                packagesDeferred.resolve(packages);
            }

            @Override
            public void onFailure(String[] errors) {
                packagesDeferred.reject(errors);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        // Both column constants are 1, so the grid has a single column in either orientation;
        // changing one of them affects only that orientation.
        int endColumn = orientation == Configuration.ORIENTATION_LANDSCAPE ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRATE;
        // Requires mServices to be set already, which is why onCreateView calls this after
        // findViewById.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), endColumn, LinearLayoutManager.VERTICAL, false);
        mServices.setLayoutManager(mLayoutManager);
    }

}

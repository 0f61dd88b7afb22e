/*
 * Lists the membership groups the server offers in a RecyclerView. onCreateView inflates the
 * layout, attaches the shared MembershipsAdapter, sets a grid layout for the current orientation
 * and starts populateData. populateData posts to the memberships endpoint, turns each entry of the
 * response's data.groups map into a Membership via load, and hands the whole list to the adapter.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users_payments.adapters.MembershipsAdapter;
import pl.velvotro.datingpro.modules.users_payments.models.Membership;

public class MembershipsFragment extends Fragment {
    /**
     * Static flag, reset to false each time this fragment builds its view.
     */
    public static boolean isPurchasedGroup = false;
    /**
     * Column counts for the grid; as set, both orientations use one column.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    private View view;
    private RecyclerView mMemberships;

    private String getMembershipsMethod = "access_permissions/index";

    /**
     * Created with the fragment and attached before data arrives, so the list starts empty and
     * fills when updateData is called.
     */
    private MembershipsAdapter adapter = new MembershipsAdapter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isPurchasedGroup = false;
        view = inflater.inflate(R.layout.fragment_memberships, null);

        mMemberships = (RecyclerView) view.findViewById(R.id.memberships);
        // Declares that the RecyclerView's own size does not depend on the adapter's contents.
        mMemberships.setHasFixedSize(true);

        mMemberships.setAdapter(adapter);
        setRecyclerViewLayout();

        populateData();

        return view;
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(this.getMembershipsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {
                // data and groups are read in separate tries. A wrong type is logged under
                // MEMBERSHIPS_API, using Base's first API error text when the exception has no
                // message, and leaves the value null so the list is not updated.
                Map<String, Object> data = null;
                try {
                    data = (Map<String, Object>) response.get("data");
                } catch (Exception e) {
                    Log.e("MEMBERSHIPS_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                }

                if (data != null) {
                    Map<String, Map<String, Object>> groups = null;
                    try {
                        groups = (Map<String, Map<String, Object>>) data.get("groups");
                    } catch (Exception e) {
                        Log.e("MEMBERSHIPS_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                    }

                    if (groups != null) {
                        ArrayList<Membership> membershipList = new ArrayList<>();

                        // Only the values of groups are used, in the map's iteration order; the
                        // keys are ignored.
                        ArrayList<Map<String, Object>> list = new ArrayList<>(groups.values());
                        for (Map<String, Object> item : list) {
                            Membership membership = new Membership();
                            membership.load(item);
                            membershipList.add(membership);
                        }

                        // Passes the list and its size; an empty groups map yields an empty list
                        // and a count of 0.
                        adapter.updateData(membershipList, membershipList.size());
                    }

                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
            }
        });
    }

    private void setRecyclerViewLayout() {
        // The orientation is read each time the view is created and picks the column count.
        int orientation = getResources().getConfiguration().orientation;
        int numberOfColumns;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }

        GridLayoutManager manager = new GridLayoutManager(getContext(), numberOfColumns, GridLayoutManager.VERTICAL, false);
        mMemberships.setLayoutManager(manager);
    }
}

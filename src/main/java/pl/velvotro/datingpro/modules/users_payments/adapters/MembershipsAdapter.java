/*
 * Fills a list with membership cards, one per Membership, all using one card layout. updateData
 * appends memberships and notifies the list; clearData empties it without notifying. Binding
 * handles each card in one of three ways. Purchased cards show an "Active" label. Non-default
 * cards hide the label and open GroupActivity for their group id when tapped. The default card
 * shows "Active" only while MembershipsFragment.isPurchasedGroup is false.
 */
package pl.velvotro.datingpro.modules.users_payments.adapters;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users_payments.MembershipsFragment;
import pl.velvotro.datingpro.modules.users_payments.R;
import pl.velvotro.datingpro.modules.users_payments.models.Membership;

public class MembershipsAdapter extends RecyclerView.Adapter<MembershipsAdapter.ViewHolder> {

    private ArrayList<Membership> mDataset = new ArrayList<>();
    /**
     * Set by updateData; no method in this adapter reads it.
     */
    private int count = 0;

    public MembershipsAdapter() {
        // With an empty list this only sets count to 0 and notifies, so mDataset stays empty.
        this.updateData(new ArrayList<Membership>(), 0);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.membership_card, parent, false);

        CardViewHolder vh;

        vh = new CardViewHolder(v);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CardViewHolder mHolder = (CardViewHolder)holder;

        final Membership membership = mDataset.get(position);

        mHolder.mName.setText(membership.getName());
        mHolder.mDescription.setText(membership.getDescription());

        // The string values are compared exactly: getPurchased must equal "true" and getDefault
        // must equal "1"; equals on a null value throws NullPointerException.
        if (membership.getPurchased().equals("true")) {
            mHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
            mHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
        } else if (!membership.getDefault().equals("1")) {
            mHolder.mPurchasedGroup.setVisibility(View.GONE);
            mHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The group id is passed to GroupActivity under the "group_gid" key.
                    bundle.putString("group_gid", membership.getGid());
                    Base.getInstance().startModuleActivity("users_payments","GroupActivity", bundle);
                }
            });
        } else if (membership.getDefault().equals("1") && !MembershipsFragment.isPurchasedGroup) {
            mHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
            mHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The default implementation returns 0 for every position, so every row uses
        // CardViewHolder and the cast in onBindViewHolder holds.
        return super.getItemViewType(position);
    }

    public void updateData(ArrayList<Membership> data, int count) {
        this.count = count;

        // Appends rather than replaces, so a caller that needs a fresh list has to call clearData
        // first.
        for (Membership membership : data) {
            mDataset.add(membership);
        }

        this.notifyDataSetChanged();
    }

    public void clearData() {
        // No notify here; the list refreshes on the notifyDataSetChanged of the next updateData
        // call.
        mDataset.clear();
    }

    public static class CardViewHolder extends ViewHolder {
        private TextView mName;
        private TextView mDescription;
        private TextView mPurchasedGroup;
        private ImageButton mPay;
        private RelativeLayout mCard;

        CardViewHolder(View itemView) {
            super(itemView);
            mName = (TextView)itemView.findViewById(R.id.membership_name);
            mDescription = (TextView)itemView.findViewById(R.id.membership_description);
            mPurchasedGroup = (TextView)itemView.findViewById(R.id.tvPurchasedGroup);
            mPay = (ImageButton)itemView.findViewById(R.id.pay);
            mCard = (RelativeLayout) itemView.findViewById(R.id.membership_box);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

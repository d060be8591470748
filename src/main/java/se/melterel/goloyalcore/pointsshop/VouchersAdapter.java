/*
 * Feeds a RecyclerView with one header row followed by one row per voucher, so adapter position n
 * (n ≥ 1) shows voucher n − 1. The header shows either the user's points or a login prompt,
 * depending on the core's login state at bind time. Voucher rows use a grid or list layout chosen
 * from the core properties, and a tap on a row goes to the listener given at construction. Data
 * and points are pushed in through setData and setPoints; neither call redraws, so the caller must
 * follow with notifyDataSetChanged or reloadAdapter.
 */
package se.melterel.goloyalcore.pointsshop;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class VouchersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = VouchersAdapter.class.getSimpleName();

    /**
     * Starts as an empty list so a null passed to the constructor still gives a header-only
     * adapter; setData replaces the reference with the caller's list.
     */
    private List<Voucher> mVouchers = new ArrayList<>();
    private OnItemClickListener mVouchersOnClickListener;
    private Context mContext;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Shown in the header while logged in; stays 0 until setPoints is called.
     */
    private int mPoints = 0;

    /**
     * The listener parameter is the fragment itself, stored under the narrower OnItemClickListener
     * type; if it is null, rows are bound without a click handler.
     */
    public VouchersAdapter(Context context, List<Voucher> vouchers, VouchersFragment vouchersOnClickListener) {
        mContext = context;
        if (vouchers != null) {
            mVouchers = vouchers;
        }
        if (vouchersOnClickListener != null) {
            mVouchersOnClickListener = vouchersOnClickListener;
        }
    }

    void reloadAdapter(){
        this.notifyDataSetChanged();
    }

    /**
     * Only stores the value; the header picks it up on its next bind.
     */
    public void setPoints(int points) {
        this.mPoints = points;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType maps position 0, and only position 0, to TYPE_HEADER; the header layout
        // is the same in grid and list mode.
        if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_vouchers_header, parent, false);
            return new VHHeader(header);

        }
        View view;

        // The mode is read when a holder is created, not when it is bound, so a mode change only
        // affects holders created afterwards.
        if (GoLoyalCore.getInstance().getProperties().isVouchersGridMode()) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_voucher, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vouchers, parent, false);
        }
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is printed, and the row keeps whatever its views showed
        // before.
        try {
            if (holder instanceof VHItem) {
                VHItem itemHolder = (VHItem) holder;
                if (mVouchers != null) {
                    // Subtract one for the header: position 3 binds mVouchers.get(2).
                    Voucher voucher = mVouchers.get(position - 1);

                    // The handler is set again on every bind because a recycled holder would
                    // otherwise keep the previous voucher captured in its click handler.
                    if (mVouchersOnClickListener != null) {
                        itemHolder.bind(voucher, mVouchersOnClickListener);
                    }

                    itemHolder.title.setText(voucher.getTitle());
                    // A null or empty store hides the line instead of leaving a blank gap; VISIBLE
                    // is set explicitly because a recycled holder may have been hidden earlier.
                    if (voucher.getStore() == null || voucher.getStore().isEmpty()) {
                        itemHolder.store.setVisibility(View.GONE);
                    } else {
                        itemHolder.store.setText(voucher.getStore());
                        itemHolder.store.setVisibility(View.VISIBLE);
                    }
                    itemHolder.points.setText(mContext.getString(R.string.vocher_points, voucher.getPrice()));
                    if (itemHolder.logo != null) {
                        // Clearing first stops a recycled row from showing the previous voucher's
                        // image while the new one loads.
                        itemHolder.logo.setImageDrawable(null);
                        GlideImageLoader.load(mContext, voucher.getImage(), itemHolder.logo);
                    }

                }
            } else if (holder instanceof VHHeader) {
                VHHeader headHolder = (VHHeader) holder;
                // Login state is read at bind time, so the header only switches layouts when it is
                // rebound, for example after reloadAdapter.
                if (GoLoyalCore.getInstance().isUserLoggedIn()) {
                    headHolder.loggedInLayout.setVisibility(View.VISIBLE);
                    headHolder.logInLayout.setVisibility(View.GONE);
                    headHolder.points.setText(String.valueOf(mPoints));
                } else {
                    headHolder.logInLayout.setVisibility(View.VISIBLE);
                    headHolder.loggedInLayout.setVisibility(View.GONE);

                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the header: an empty list gives 1 row, 5 vouchers give 6; only a null
        // list, reachable through setData, gives 0.
        if (mVouchers == null) {
            return 0;
        }
        if (mVouchers.size() == 0){
            return 1;
        }
        return mVouchers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    public void setData (List<Voucher> vouchers) {
        mVouchers = vouchers;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * findViewById yields null for an id missing from the inflated layout, which is why
     * onBindViewHolder checks logo before loading an image.
     */
    private class VHItem extends RecyclerView.ViewHolder {

        View cardView;
        TextView title;
        TextView store;
        ImageView logo;
        TextView points;


        VHItem(View itemView) {
            super(itemView);
            // The whole row view is the click target.
            cardView = itemView;
            title = (TextView) itemView.findViewById(R.id.voucher_title);
            store = (TextView) itemView.findViewById(R.id.voucher_store);
            logo = (ImageView) itemView.findViewById(R.id.voucher_logo);
            points = (TextView) itemView.findViewById(R.id.voucher_points_info);
        }


        void bind (final Voucher item, final OnItemClickListener listener) {

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        }
    }

    /**
     * Holds the header's two alternative layouts; onBindViewHolder makes exactly one of them
     * visible.
     */
    private class VHHeader extends RecyclerView.ViewHolder {
            TextView points;
            LinearLayout loggedInLayout;
            LinearLayout logInLayout;
            Button loginButton;

        VHHeader(View itemView) {
            super(itemView);
            loggedInLayout = (LinearLayout) itemView.findViewById(R.id.voucher_header_logged_in_layout);
            logInLayout = (LinearLayout) itemView.findViewById(R.id.voucher_header_login_layout);
            loginButton = (Button)itemView.findViewById(R.id.voucher_header_login_button);
            points = (TextView) itemView.findViewById(R.id.voucher_header_number);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Intent is built with the application context, but the activity is
                    // started from the adapter's own context.
                    mContext.startActivity(new Intent(mContext.getApplicationContext(), LoginActivity.class));
                }
            });

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Implemented by VouchersFragment, which opens the voucher details or the login screen.
     */
    interface OnItemClickListener {
        void onItemClick(Voucher item);
    }
}

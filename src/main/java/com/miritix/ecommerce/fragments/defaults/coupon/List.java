/*
 * Fragment showing a paged, scrollable list of coupons for a host activity that must implement
 * FragmentCouponListener. onAttach takes the host as listener, then onCreateView builds the list
 * and adapter over one shared ArrayList and hands the inflated view to the host. The host then
 * feeds pages through setCoupons or resets the list with clearCoupon. Scrolling to the last item
 * asks the host for the next page.
 */
package com.miritix.ecommerce.fragments.defaults.coupon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Coupon;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class List extends AppBaseFragment {
    private ListAdapter adapter;
    private ArrayList<Coupon> coupon;
    private RecyclerView listContainer;
    private FragmentCouponListener listener;
    private View textviewNoItemWarning;
    private View view;

    public interface FragmentCouponListener {
        void OnCouponNextPage();

        void OnCouponSelected(Coupon coupon);

        void onFragmentCouponPostInit(View view);

        void onFragmentHistoryAdapterPostBind(ListAdapter.ViewHolder viewHolder);
    }

    public static List newInstance() {
        List fragment = new List();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_coupon_list, container, false);
        this.textviewNoItemWarning = this.view.findViewById(R.id.textview_noitem_warning);
        this.coupon = new ArrayList<>();
        // The adapter wraps the same list object that setCoupons and clearCoupon change, so those
        // methods only need notifyDataSetChanged. The listener passed here is the one set in
        // onAttach, which runs before onCreateView.
        this.adapter = new ListAdapter(this.coupon, this, this.listener);
        Context context = this.view.getContext();
        this.listContainer = this.view.findViewById(R.id.recyclerview_list);
        this.listContainer.setLayoutManager(new LinearLayoutManager(context));
        this.listContainer.setAdapter(this.adapter);
        this.listContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 10 coupons the request fires once index 9 is fully visible. It fires again
                // on every later scroll callback while that stays true. With an empty list both
                // sides are -1 when nothing is visible.
                if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() >= List.this.coupon.size() - 1) {
                    List.this.listener.OnCouponNextPage();
                }
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        this.listener.onFragmentCouponPostInit(this.view);
        return this.view;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException.
        if (context instanceof FragmentCouponListener) {
            this.listener = (FragmentCouponListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement FragmentCouponListener");
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Appends rather than replaces, so repeated calls build up pages. It works only after
     * onCreateView has created the list and views.
     */
    public void setCoupons(ArrayList<Coupon> values) {
        this.coupon.addAll(values);
        this.adapter.notifyDataSetChanged();
        if (this.coupon.size() > 0) {
            this.textviewNoItemWarning.setVisibility(View.GONE);
        } else {
            this.textviewNoItemWarning.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<Coupon> getCoupon() {
        return this.coupon;
    }

    public void clearCoupon() {
        this.coupon.clear();
        this.adapter.notifyDataSetChanged();
        this.textviewNoItemWarning.setVisibility(View.VISIBLE);
    }
}

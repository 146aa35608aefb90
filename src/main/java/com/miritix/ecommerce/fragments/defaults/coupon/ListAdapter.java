/*
 * RecyclerView adapter that renders coupons from a list owned by the coupon List fragment,
 * inflating one fragment_coupon row per item. It reads that list on every bind and count, so
 * changes the fragment makes show up once it notifies the adapter.
 */
package com.miritix.ecommerce.fragments.defaults.coupon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Coupon;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private final List.FragmentCouponListener actions;
    private final List fragmentList;
    private final java.util.List<Coupon> mValues;

    /**
     * Holds the row views, looked up once per inflated row, plus the coupon last bound to that
     * row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View container;
        public Coupon coupon;
        public final TextView textViewDate;
        public final TextView textViewTerms;
        public final TextView textviewName;
        public final TextView textviewNo;

        public ViewHolder(View view) {
            super(view);
            this.container = view;
            this.textviewNo = view.findViewById(R.id.textview_id);
            this.textviewName = view.findViewById(R.id.textview_name);
            this.textViewDate = view.findViewById(R.id.textview_date);
            this.textViewTerms = view.findViewById(R.id.textview_terms);
        }
    }

    public ListAdapter(java.util.List<Coupon> items, List fragment, List.FragmentCouponListener listener) {
        this.mValues = items;
        this.actions = listener;
        this.fragmentList = fragment;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_coupon, parent, false));
    }

    /**
     * Writes the id with surrounding whitespace trimmed, the name as given, and the terms behind
     * an asterisk. So an id of " A12 " shows as "A12" and terms "x" show as "*x".
     */
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.coupon = this.mValues.get(position);
        String text = holder.coupon.getId().trim();
        holder.textviewNo.setText(text);
        text = holder.coupon.getName();
        holder.textviewName.setText(text);
        text = "*" + holder.coupon.getTerms();
        holder.textViewTerms.setText(text);
    }

    /**
     * Counts the shared list directly, so the count matches whatever the fragment last put in it.
     */
    public int getItemCount() {
        return this.mValues.size();
    }
}

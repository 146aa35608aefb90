/*
 * Fragment that shows a scrolling list of Voucher items and a warning view when the list is empty,
 * and asks for more items as the user reaches the end. The host context must implement
 * FragmentVoucherListener; onAttach checks this, and onCreateView passes the listener to the
 * adapter, then hands it the root view once setup is done. Vouchers are appended by setVouchers
 * and removed by clearVoucher, both of which refresh the adapter and the warning. Both need
 * onCreateView to have run first, since it creates the list, the adapter and the warning view.
 */
package com.miritix.ecommerce.fragments.defaults.voucher;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.elements.Voucher;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class List extends AppBaseFragment {
    private View view;
    private FragmentVoucherListener listener;
    private ArrayList<Voucher> voucher;
    private RecyclerView listContainer;
    private ListAdapter adapter;
    private View textviewNoItemWarning;

    public interface FragmentVoucherListener {
        void onFragmentVoucherPostInit(View view);
        void onFragmentHistoryAdapterPostBind(ListAdapter.ViewHolder viewHolder);
        void OnVoucherSelected(Voucher voucher);

        void OnVoucherNextPage();
    }

    public static List newInstance() {
        List fragment = new List();
        Bundle args     = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        view        = inflater.inflate(R.layout.fragment_voucher_list, container, false);
        textviewNoItemWarning   = view.findViewById(R.id.textview_noitem_warning);
        voucher                 = new ArrayList<>();
        // The adapter shares this list, so setVouchers and clearVoucher change what it shows by
        // changing the list and calling notifyDataSetChanged.
        adapter                 = new ListAdapter(voucher, this, listener);
        
        Context context = view.getContext();
        listContainer  = view.findViewById(R.id.recyclerview_list);
        listContainer.setLayoutManager(new LinearLayoutManager(context));
        listContainer.setAdapter(adapter);
        
        listContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
        
                // Triggers when the last fully visible row is at or past the last index; with 10
                // vouchers, showing position 9 asks for the next page. Empty list: size - 1 is -1,
                // and RecyclerView.NO_POSITION is also -1, so the check passes. onScrolled runs on
                // every scroll step, so the listener can be asked many times while the end stays
                // in view.
                if (null != linearLayoutManager &&
                        linearLayoutManager.findLastCompletelyVisibleItemPosition() >= voucher.size() - 1) {
                    listener.OnVoucherNextPage();
                }
            }
        });
        
        // onAttach runs before onCreateView, so listener has been set here.
        listener.onFragmentVoucherPostInit(view);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface fails at once with a
        // RuntimeException naming that context.
        if (context instanceof FragmentVoucherListener) {
            listener = (FragmentVoucherListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentVoucherListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this field is cleared; the adapter keeps the listener it was given in onCreateView.
        listener = null;
    }

    public void setVouchers(ArrayList<Voucher> vouchers){
        // Appends rather than replaces; call clearVoucher first to reload from scratch. An empty
        // input leaves the count unchanged, so the warning shows only if nothing was there before.
        voucher.addAll(vouchers);
        adapter.notifyDataSetChanged();

        if (voucher.size() > 0) textviewNoItemWarning.setVisibility(View.GONE);
        else textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the same list the adapter displays, not a copy.
     */
    public ArrayList<Voucher> getVoucher() {
        return voucher;
    }

    public void clearVoucher(){
        voucher.clear();
        adapter.notifyDataSetChanged();
        // Shown without checking the size, because the list was just emptied.
        textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

}

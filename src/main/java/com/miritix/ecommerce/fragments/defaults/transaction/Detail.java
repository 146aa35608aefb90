/*
 * Shows the items of a transaction in a vertical RecyclerView, with a warning view shown when
 * there are none. The host activity must implement FragmentSalesOrderDetailListener; onAttach
 * rejects any other host. onCreateView creates the items list and hands that same list to
 * DetailAdapter, so every mutator below changes the list first and then notifies the adapter. Any
 * method that touches items, the adapter or the warning view needs onCreateView to have run,
 * because those fields are assigned only there.
 */
package com.miritix.ecommerce.fragments.defaults.transaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Item;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class Detail extends AppBaseFragment {

    private View view;

    private View textviewNoItemWarning;
    private RecyclerView listContainer;
    private FragmentSalesOrderDetailListener listener;
    /**
     * Shared by reference with the adapter; it stays null until onCreateView runs.
     */
    private ArrayList<Item> items;
    private DetailAdapter adapter;

    public Detail() {
    }

    public static Detail newInstance() {
        Detail fragment = new Detail();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_transaction_detail_list, container, false);

        // Set the adapter
        textviewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);
        items = new ArrayList<>();
        // The listener was set in onAttach, which runs before onCreateView, so the adapter
        // receives the host.
        adapter = new DetailAdapter((AppBaseActivity) getActivity(), items, listener);
        Context context = view.getContext();
        listContainer = view.findViewById(R.id.recyclerview_list);
        listContainer.setLayoutManager(new LinearLayoutManager(context));
        listContainer.setAdapter(adapter);

        // Called after the list and adapter are wired, so the host can reach views inside this
        // layout.
        listener.onFragmentDetailPostInit(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof FragmentSalesOrderDetailListener)) {
            throw new RuntimeException(context.toString() + " must implement FragmentSalesOrderDetailListener");
        }
        listener = (FragmentSalesOrderDetailListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Merges newItems into the list by id instead of adding copies. When an id already exists, the
     * new quantity is added to the stored one, e.g. stored "2" plus new "1.5" becomes "3.5", or
     * "3.0" when both are whole numbers. Only items with no matching id are appended. Two entries
     * with the same id inside newItems are not merged with each other, because each one is
     * compared only against the existing list.
     */
    public void setItemsNoDuplicate(ArrayList<Item> newItems) {
        ArrayList<Item> noDuplicateItems = new ArrayList<>();
        for(Item newItem : newItems) {
            boolean isDuplicate = false;
            for (Item item : items) {
                if (newItem.getId().equals(item.getId())) {
                    isDuplicate = true;
                    String quantityString = item.getQuantity();
                    // A null or empty quantity counts as zero.
                    if (quantityString == null || quantityString.equals("")) {
                        quantityString = "0";
                    }
                    double quantity = 0;
                    try {
                        // An unparsable quantity prints the stack trace and stays 0, so it adds
                        // nothing to the sum.
                        quantity = Double.parseDouble(quantityString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    double newItemQuantity = 0;
                    String newItemQuantityString = newItem.getQuantity();
                    if(newItemQuantityString == null || newItemQuantityString.equals("")) {
                        newItemQuantityString = "0";
                    }
                    try {
                        newItemQuantity = Double.parseDouble(newItemQuantityString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    quantity += newItemQuantity;

                    item.setQuantity(Double.toString(quantity));
                    // Only the first stored item with a matching id receives the added quantity.
                    break;
                }
            }
            if(!isDuplicate) {
                noDuplicateItems.add(newItem);
            }
        }
        // setItems always calls notifyDataSetChanged, so merged quantities are redrawn even when
        // noDuplicateItems is empty.
        setItems(noDuplicateItems);
    }

    /**
     * Appends to the current list rather than replacing it. Call clearItems first to replace the
     * contents.
     */
    public void setItems(ArrayList<Item> newItems) {
        items.addAll(newItems);
        adapter.notifyDataSetChanged();

        if(items.size() > 0) {
            textviewNoItemWarning.setVisibility(View.GONE);
        } else {
            textviewNoItemWarning.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Returns null after showing a toast when the list is empty, so callers must check for null
     * before use.
     */
    public ArrayList<Item> getValidatedItems() {
        if(items.size() > 0) {
            return items;
        }
        Toast.makeText(getActivity(), getString(R.string.transaction_detail_warning_noitem_label), Toast.LENGTH_LONG).show();
        return null;
    }

    public void removeItem(Item item) {
        // Matching relies on Item's own equality. The warning is only ever shown here, never
        // hidden.
        if(items.contains(item)) {
            items.remove(item);
            adapter.notifyDataSetChanged();
            if(items.size() <= 0) {
                textviewNoItemWarning.setVisibility(View.VISIBLE);
            }
        }
    }

    public void clearItems() {
        items.clear();
        adapter.notifyDataSetChanged();

        textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter calls onFragmentDetailAdapterPostBind after filling each row, so the host can
     * adjust that row.
     */
    public interface FragmentSalesOrderDetailListener {
        void onFragmentDetailPostInit(View view);
        void onFragmentDetailAdapterPostBind(DetailAdapter.ViewHolder holder);
    }
}

/*
 * Shows a scrolling list of Item objects, either as one column or as a grid, with an empty-state
 * message, and asks for the next page when the last row comes into view. The fragment owns the
 * backing ArrayList and passes that same instance to ListAdapter. setItems and clearItems change
 * it in place, notify the adapter and switch between the list and the empty warning. A
 * FragmentItemListListener receives setup, bind, selection, wishlist and next-page events; it is
 * stored in the activity's temp data on detach and read back on attach. Items can only be pushed
 * after onCreateView has built the list.
 */
package com.miritix.ecommerce.fragments.defaults.item;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Item;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class List extends AppBaseFragment {

    /**
     * Read from the arguments: 1 or less gives a vertical list, and any larger value gives a grid
     * with that many columns.
     */
    private int columnCount = 1;
    private FragmentItemListListener listener;
    private RecyclerView listContainer;
    private ListAdapter adapter;
    private ArrayList<Item> items;
    private TextView textViewNoItemWarning;
    private View view;
    private boolean noCart;

    public interface FragmentItemListListener {
        void onFragmentListPostInit(View view);

        void onFragmentListPostBind(ListAdapter.ViewHolder viewHolder);

        void OnItemSelected(Item item);

        void OnItemWishlisted(Item item);

        void OnItemNextPage();
    }

    public static List newInstance() {
        return newInstance(false,1);
    }

    /**
     * Arguments go through a Bundle so Android can recreate the fragment with the same no-cart
     * flag and column count; the no-argument overload uses false and 1.
     */
    public static List newInstance(boolean noCartArgument, int columnCount) {
        List fragment = new List();
        Bundle args = new Bundle();
        args.putBoolean("nocart", noCartArgument);
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults remain: noCart is false and columnCount is 1.
        if (getArguments() != null) {
            noCart = getArguments().getBoolean("nocart");
            columnCount = getArguments().getInt("column_count");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // A new list is made each time the view is created, and the adapter keeps this exact
        // reference, so items from an earlier view are gone and setItems must be called again.
        items = new ArrayList<>();
        // The adapter keeps whichever listener is set at this moment, so setListener or onAttach
        // must supply it before the view is created.
        adapter = new ListAdapter(items, this, listener);

        // Set the adapter
        Context context = view.getContext();
        listContainer = view.findViewById(R.id.recyclerview_list);
        listContainer.setAdapter(adapter);

        textViewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);

        if (columnCount <= 1) {
            listContainer.setLayoutManager(new LinearLayoutManager(context));
        } else {
            listContainer.setLayoutManager(new GridLayoutManager(context, columnCount));
        }

        listContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // GridLayoutManager extends LinearLayoutManager, so this cast covers both layouts
                // chosen above.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    // Fires once the last visible position reaches the last index, e.g. with 20
                    // items, when row 19 is visible. It fires on every scroll callback while that
                    // holds. With no items both sides are -1, so it fires then too.
                    if (linearLayoutManager.findLastVisibleItemPosition() >= (items.size() - 1)) {
                        // Reached the bottom, trigger to add items
                        listener.OnItemNextPage();
                    }
                }
            }
        });

        // Called after the adapter, layout manager and scroll listener are set up, so the listener
        // works on the finished view.
        listener.onFragmentListPostInit(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Picks up the listener that onDetach saved under the same key, so it survives detach and
        // re-attach; setListener can still replace it.
        if (context instanceof AppBaseActivity) {
            Object tempListener = ((AppBaseActivity) context).getTempData("fragment_item_list_listener");
            if (tempListener instanceof FragmentItemListListener) {
                listener = (FragmentItemListListener) tempListener;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof AppBaseActivity) {
            ((AppBaseActivity) getActivity()).setTempData("fragment_item_list_listener", listener);
        }
        // Cleared after saving, so the detached fragment holds no reference to it.
        listener = null;
    }

    /**
     * Appends rather than replaces; call clearItems first to replace the content. Both methods
     * need onCreateView to have run.
     */
    public void setItems(ArrayList<Item> itemsToAdd) {
        items.addAll(itemsToAdd);
        adapter.notifyDataSetChanged();
        refreshView();
    }

    public void setListener(FragmentItemListListener listener) {
        this.listener = listener;
    }

    public void clearItems() {
        items.clear();
        adapter.notifyDataSetChanged();
        refreshView();
    }

    /**
     * Shows the empty warning in place of the list when there are no items.
     */
    public void refreshView() {
        // Update if has item or not
        if(items.size()<=0){
            listContainer.setVisibility(View.GONE);
            textViewNoItemWarning.setVisibility(View.VISIBLE);
        }else{
            listContainer.setVisibility(View.VISIBLE);
            textViewNoItemWarning.setVisibility(View.GONE);
        }
    }

}

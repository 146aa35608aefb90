/*
 * Shows a scrolling list of transactions and asks the host for the next page when the user scrolls
 * to the end. Unlike a cast of the host, the listener is taken in onAttach from the activity's
 * temporary data under a fixed key, or set through setListener. onDetach puts it back under that
 * key, so it survives the fragment being detached and attached again. The host drives loading with
 * initGetItem and refreshView and adds pages with setTransactions.
 */
package com.miritix.ecommerce.fragments.defaults.transaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Transaction;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class List extends AppBaseFragment {

    private View view;

    private View textviewNoItemWarning;
    private RecyclerView listContainer;
    private FragmentTransactionListener listener;
    private ProgressBar progressBarList;
    private ListAdapter adapter;

    /**
     * Created in onCreateView and shared by reference with ListAdapter.
     */
    private ArrayList<Transaction> transactions;

    public List() {
    }

    public static List newInstance() {
        List fragment = new List();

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
        view = inflater.inflate(R.layout.fragment_transaction_list, container, false);

        // Set the adapter
        textviewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);
        transactions = new ArrayList<>();
        // The adapter gets both this fragment and the listener, so rows can report back, for
        // example through onTransactionSelected.
        adapter = new ListAdapter(transactions, this, listener);
        Context context = view.getContext();
        listContainer = view.findViewById(R.id.recyclerview_list);
        listContainer.setLayoutManager(new LinearLayoutManager(context));
        listContainer.setAdapter(adapter);

        listContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // This fires on every scroll event while the last row is fully visible, so the
                // host may receive repeated next-page calls. For example, with 20 transactions and
                // position 19 fully visible, it fires. With an empty list the threshold is -1,
                // which even the "no position" result of -1 meets.
                if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() >= (transactions.size() - 1)) {
                    listener.onTransactionNextPage();
                }
            }
        });
        progressBarList = view.findViewById(R.id.progressbar_list);

        // A listener must have been stored in the activity's temporary data or passed to
        // setListener before the view is created.
        listener.onFragmentTransactionPostInit(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If nothing suitable is stored, the current listener, possibly set through setListener,
        // is kept.
        if(context instanceof AppBaseActivity) {
            Object tempListener = ((AppBaseActivity) context).getTempData("fragment_profile_transaction_list_listener");
            if (tempListener instanceof FragmentTransactionListener) {
                listener = (FragmentTransactionListener) tempListener;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stores the listener so the next onAttach can pick it up again.
        if(getActivity() instanceof AppBaseActivity) {
            ((AppBaseActivity) getActivity()).setTempData("fragment_profile_transaction_list_listener", listener);
        }
        listener = null;
    }


    /**
     * Appends one page rather than replacing the list. clearTransactions resets it before a fresh
     * load.
     */
    public void setTransactions(ArrayList<Transaction> newTransactions) {
        transactions.addAll(newTransactions);
        adapter.notifyDataSetChanged();

        if(transactions.size() > 0) {
            listContainer.setVisibility(View.VISIBLE);
            textviewNoItemWarning.setVisibility(View.GONE);
        } else {
            textviewNoItemWarning.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }

    public void setListener(FragmentTransactionListener listener) {
        this.listener = listener;
    }

    public void clearTransactions() {
        transactions.clear();
        adapter.notifyDataSetChanged();
        // The list view itself is not hidden here. refreshView handles that.
        textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a load: it hides the progress bar and shows either the list or the empty warning,
     * depending on the count.
     */
    public void refreshView() {
        progressBarList.setVisibility(View.GONE);
        if(transactions.size() <= 0) {
            listContainer.setVisibility(View.GONE);
            textviewNoItemWarning.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            textviewNoItemWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar while new data is being fetched and hides it otherwise. Calls made
     * while the fragment is not attached are ignored.
     */
    public void initGetItem(boolean isGettingNew) {
        if(getActivity() != null) {
            if (isGettingNew) {
                progressBarList.setVisibility(View.VISIBLE);
            } else {
                progressBarList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onFragmentTransactionPostInit runs at the end of onCreateView, and onTransactionNextPage
     * runs from the scroll listener.
     */
    public interface FragmentTransactionListener {
        void onFragmentTransactionPostInit(View view);
        void onFragmentTransactionAdapterPostBind(ListAdapter.ViewHolder holder);
        void onTransactionSelected(Transaction transaction);
        void onTransactionNextPage();
    }
}

/*
 * Fragment listing transactions with paging, a progress bar and an empty-state message. Its
 * listener comes from the activity's temporary data under a fixed key, or from setListener, rather
 * than from the host itself. onDetach writes the listener back under that key so a later attach
 * can pick it up. onCreateView builds the list over a shared ArrayList and reports the view to the
 * listener. The listener then loads pages through setHistory, toggles loading with initGetItem and
 * settles visibility with refreshView.
 */
package com.miritix.ecommerce.fragments.defaults.history;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
    private ListAdapter adapter;
    private RecyclerView listContainer;
    private FragmentHistoryListener listener;
    private ProgressBar progressBarList;
    private View textviewNoItemWarning;
    private ArrayList<Transaction> transactions;
    private View view;

    public interface FragmentHistoryListener {
        void onFragmentHistoryAdapterPostBind(ListAdapter.ViewHolder viewHolder);

        void onFragmentHistoryPostInit(View view);

        void onHistoryNextPage();

        void onHistorySelected(Transaction transaction);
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
        this.view = inflater.inflate(R.layout.fragment_history_list, container, false);
        this.textviewNoItemWarning = this.view.findViewById(R.id.textview_noitem_warning);
        this.transactions = new ArrayList<>();
        // The listener must already be set by onAttach or setListener, since the adapter keeps the
        // one passed here and the post-init call below uses it.
        this.adapter = new ListAdapter(this.transactions, this, this.listener);
        Context context = this.view.getContext();
        this.listContainer = this.view.findViewById(R.id.recyclerview_list);
        this.listContainer.setLayoutManager(new LinearLayoutManager(context));
        this.listContainer.setAdapter(this.adapter);
        this.listContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 5 transactions, index 4 becoming fully visible requests the next page. Each
                // further scroll callback at the end requests it again.
                if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() >= List.this.transactions.size() - 1) {
                    List.this.listener.onHistoryNextPage();
                }
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        this.progressBarList = this.view.findViewById(R.id.progressbar_list);
        this.listener.onFragmentHistoryPostInit(this.view);
        return this.view;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppBaseActivity) {
            // Only AppBaseActivity hosts can supply the listener, and only if the stored value
            // implements the interface. Otherwise the field keeps its current value, possibly
            // null.
            Object temp = ((AppBaseActivity) context).getTempData("fragment_profile_history_list_listener");
            if (temp instanceof FragmentHistoryListener) {
                this.listener = (FragmentHistoryListener) temp;
            }
        }
    }

    public void onDetach() {
        super.onDetach();
        // Stores the listener in the activity before clearing the field, so the instance that
        // attaches next can read it back in onAttach.
        if (getActivity() instanceof AppBaseActivity) {
            ((AppBaseActivity) getActivity()).setTempData("fragment_profile_history_list_listener", this.listener);
        }
        this.listener = null;
    }

    /**
     * Appends the page to the shared list and logs the new size. clearTransactions is the way to
     * start over.
     */
    public void setHistory(ArrayList<Transaction> values) {
        this.transactions.addAll(values);
        this.adapter.notifyDataSetChanged();
        Log.wtf(getClass().getName(), "sethistory" + this.transactions.size());
        if (this.transactions.size() > 0) {
            this.textviewNoItemWarning.setVisibility(View.GONE);
        } else {
            this.textviewNoItemWarning.setVisibility(View.VISIBLE);
        }
    }

    public ArrayList<Transaction> getTransactions() {
        return this.transactions;
    }

    public void setListener(FragmentHistoryListener listener) {
        this.listener = listener;
    }

    public void clearTransactions() {
        this.transactions.clear();
        this.adapter.notifyDataSetChanged();
        this.textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the loading state and shows either the list or the empty message, never both. Zero
     * transactions hides the list; any other count hides the message.
     */
    public void refreshView() {
        this.progressBarList.setVisibility(View.GONE);
        if (this.transactions.size() <= 0) {
            this.listContainer.setVisibility(View.GONE);
            this.textviewNoItemWarning.setVisibility(View.VISIBLE);
            return;
        }
        this.listContainer.setVisibility(View.VISIBLE);
        this.textviewNoItemWarning.setVisibility(View.GONE);
    }

    public void initGetItem(boolean show) {
        if (show) {
            this.progressBarList.setVisibility(View.VISIBLE);
        } else {
            this.progressBarList.setVisibility(View.GONE);
        }
    }
}

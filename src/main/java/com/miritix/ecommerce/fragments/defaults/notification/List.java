/*
 * Shows a scrollable list of notifications, held as Common items, and reports user actions to a
 * FragmentNotificationListener. The listener is set with setListener or restored in onAttach from
 * the hosting AppBaseActivity's temporary data, where onDetach parks it. onCreateView needs it
 * already set, since it calls the post-init hook and builds the ListAdapter with it. The list the
 * adapter reads is created in onCreateView, so setNotifications, clearNotifications and
 * getNotifications only work after the view exists. Scrolling to the last row asks the listener
 * for the next page, which the caller appends.
 */
package com.miritix.ecommerce.fragments.defaults.notification;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Common;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class List extends AppBaseFragment {
    private RecyclerView listContainer;
    private View textviewNoItemWarning;
    /**
     * Recreated on each onCreateView, so items added before the view is rebuilt are lost.
     */
    private ArrayList<Common> notifications;
    private FragmentNotificationListener listener;
    private View view;
    private ListAdapter adapter;

    public interface FragmentNotificationListener {
        void onFragmentNotificationPostInit(View contentView);

        void OnNotificationSelected(Common notification);

        void OnNotificationNextPage();

        void onFragmentListPostBind(final ListAdapter.ViewHolder viewHolder);
    }

    /**
     * Arguments are an empty Bundle; the fragment takes no parameters.
     */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        textviewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);

        // Set the adapter
        notifications = new ArrayList<Common>();
        // The adapter keeps this listener; a later setListener does not replace it there. The
        // adapter also shares the notifications list instance.
        adapter = new ListAdapter(notifications, this, listener);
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
                // Evaluated on every scroll event, so the next-page request can fire repeatedly
                // while the end stays visible. For an empty list, size() - 1 is -1, and
                // findLastCompletelyVisibleItemPosition returns -1 when no row is fully visible,
                // so the request still fires.
                if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() >= notifications.size() - 1) {
                    listener.OnNotificationNextPage();
                }
            }
        });
        // Gives the host the inflated layout before it is returned.
        listener.onFragmentNotificationPostInit(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppBaseActivity) {
            // Picks up a listener parked by onDetach; if nothing suitable is stored, a listener
            // already set by setListener stays.
            Object object = ((AppBaseActivity) context).getTempData("fragment_notification_list_listener");
            if(object instanceof FragmentNotificationListener) {
                this.listener = (FragmentNotificationListener)object;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Parks the listener under a fixed key for the next onAttach, then clears the field.
        if (getActivity() instanceof AppBaseActivity) {
            ((AppBaseActivity) getActivity()).setTempData("fragment_notification_list_listener", this.listener);
        }
        listener = null;
    }

    public void setNotifications(ArrayList<Common> notifications) {
        // Appends to what is shown: two pages of 20 give 40 rows. The empty warning is hidden only
        // when the combined list has items; use clearNotifications first to replace the list.
        this.notifications.addAll(notifications);
        this.adapter.notifyDataSetChanged();
        if (this.notifications.size() > 0) {
            textviewNoItemWarning.setVisibility(View.GONE);
        } else {
            textviewNoItemWarning.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(FragmentNotificationListener listener) {
        this.listener = listener;
    }

    /**
     * The list is empty afterwards, so the warning is always shown.
     */
    public void clearNotifications() {
        this.notifications.clear();
        adapter.notifyDataSetChanged();
        textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Live list shared with the adapter, not a copy; changes made through it show only after
     * notifyDataSetChanged.
     */
    public ArrayList<Common> getNotifications() {
        return notifications;
    }
}

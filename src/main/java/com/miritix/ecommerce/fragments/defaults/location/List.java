/*
 * Shows a scrollable list of locations in a fragment and reports user actions to a
 * FragmentLocationListener. The listener comes from setListener or is restored in onAttach from
 * the hosting AppBaseActivity's temporary data, where onDetach parks it. It must be in place
 * before onCreateView runs, because that method hands it to the ListAdapter and calls its
 * post-init hook. onCreateView also creates the list the adapter shares, so setLocations,
 * clearLocations and getLocations only work after the view exists. Scrolling to the last row asks
 * the listener for the next page, which the caller then appends with setLocations.
 */
package com.miritix.ecommerce.fragments.defaults.location;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Location;
import com.miritix.ecommerce.fragments.AppBaseFragment;

import java.util.ArrayList;

public class List extends AppBaseFragment {
    private RecyclerView listContainer;
    private View textviewNoItemWarning;
    /**
     * Same list instance the adapter reads; recreated on every onCreateView, so items added before
     * the view was rebuilt are dropped.
     */
    private ArrayList<Location> locations;
    private FragmentLocationListener listener;
    private View view;
    private ListAdapter adapter;

    public interface FragmentLocationListener {
        void onFragmentLocationPostInit(View contentView);

        void OnLocationSelected(Location location);

        void OnLocationNextPage();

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
        view = inflater.inflate(R.layout.fragment_location_list, container, false);
        textviewNoItemWarning = view.findViewById(R.id.textview_noitem_warning);

        // Set the adapter
        locations = new ArrayList<Location>();
        // The adapter keeps the listener value from this moment, so a later setListener changes
        // scroll and post-init callbacks but not row clicks or bind hooks.
        adapter = new ListAdapter(locations, this, listener);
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
                // Runs on every scroll event, so the next-page request can repeat while the end
                // stays in view. With an empty list, size() - 1 is -1 and
                // findLastCompletelyVisibleItemPosition returns -1 when no row is fully visible,
                // so any scroll callback still requests a page.
                if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() >= locations.size() - 1) {
                    listener.OnLocationNextPage();
                }
            }
        });
        // Lets the host adjust the inflated layout before it is returned.
        listener.onFragmentLocationPostInit(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppBaseActivity) {
            // Restores a listener parked by onDetach; when nothing suitable is stored, a listener
            // set earlier with setListener is kept.
            Object object = ((AppBaseActivity) context).getTempData("fragment_location_list_listener");
            if(object instanceof FragmentLocationListener) {
                this.listener = (FragmentLocationListener)object;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Parks the listener in the activity under a fixed key so the next onAttach can pick it
        // up, then drops the fragment's own reference.
        if (getActivity() instanceof AppBaseActivity) {
            ((AppBaseActivity) getActivity()).setTempData("fragment_location_list_listener", this.listener);
        }
        listener = null;
    }

    public void setLocations(ArrayList<Location> locations) {
        // Appends rather than replaces: two calls with 10 items each leave 20 rows, so call
        // clearLocations first to replace the list. The warning hides only when the combined list
        // is non-empty.
        this.locations.addAll(locations);
        this.adapter.notifyDataSetChanged();
        if (this.locations.size() > 0) {
            textviewNoItemWarning.setVisibility(View.GONE);
        } else {
            textviewNoItemWarning.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(FragmentLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Empties the shared list, so the warning is always shown afterwards.
     */
    public void clearLocations() {
        this.locations.clear();
        adapter.notifyDataSetChanged();
        textviewNoItemWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the live list shared with the adapter, not a copy; edits made through it need
     * notifyDataSetChanged before the rows reflect them.
     */
    public ArrayList<Location> getLocations() {
        return locations;
    }
}

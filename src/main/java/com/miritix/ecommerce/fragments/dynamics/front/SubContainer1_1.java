/*
 * Fragment that inflates R.layout.fragment_sub_container1_1 and hands an inner view to a listener
 * set by the caller, so the caller can fill it with its own content. newInstance creates it with
 * an empty argument bundle.
 */
package com.miritix.ecommerce.fragments.dynamics.front;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.fragments.AppBaseFragment;

public class SubContainer1_1 extends AppBaseFragment {
    private View view;
    /**
     * Set only through setListener, not in onAttach, so the host context need not implement
     * FragmentListener.
     */
    private FragmentListener listener;

    public interface FragmentListener {

        void onFragmentPostInit(View view);
    }

    public static SubContainer1_1 newInstance() {
        SubContainer1_1 fragment = new SubContainer1_1();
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
        view        = inflater.inflate(R.layout.fragment_sub_container1_1, container, false);

        // setListener must be called before the view is created; a fragment the system recreates
        // has none and stays empty. The listener gets the R.id.container child, not the root.
        if (listener != null) {
            listener.onFragmentPostInit(view.findViewById(R.id.container));
        }
        return view;
    }

    /**
     * A listener set after onCreateView is not called until the view is created again.
     */
    public void setListener(FragmentListener fragmentListener) {
        listener = fragmentListener;
    }
}

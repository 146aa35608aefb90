/*
 * Shows a user's history and transaction lists as two swipeable tabs, styled from a design entry
 * kept in stored preferences. initView picks the profile container entry out of the stored
 * application structure and hands it to one ProfileDesign.DesignProfileActions instance. It then
 * wires each list fragment's listener so that view setup, row binding, selection and paging all go
 * through that shared object. The pager puts History at position 0 and Transaksi at position 1,
 * and the search button is visible only while position 1 is selected. Search parameters returned
 * with request code 10 are passed back to the same object.
 */
package com.miritix.ecommerce.activities.main.defaults.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.fragments.AppBaseFragment;
import com.miritix.ecommerce.fragments.defaults.history.List;
import com.miritix.ecommerce.fragments.defaults.transaction.ListAdapter;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.design.ProfileDesign;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionUser extends AppBaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabAdapter tabAdapter;
    private List historyFragment;
    private com.miritix.ecommerce.fragments.defaults.transaction.List transactionFragment;
    private Map<String, AppBaseFragment> fragmentMap;
    private ImageButton imageButtonSearch;


    /**
     * Shared by both list listeners, the search button and onActivityResult. It is created in
     * initView, so it is null until initView has run.
     */
    private ProfileDesign.DesignProfileActions profileActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_user);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the only case handled. Its result is forwarded only when the activity
        // returned RESULT_OK with a non-null Intent.
        switch (requestCode) {
            case 10 :
                if (resultCode == RESULT_OK) {
                    // Get the search parameters
                    if (data != null) {
                        // Guards against a result arriving while profileActions is still unset.
                        if (profileActions != null) {
                            profileActions.setSearchParams(data);
                        }
                    }
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView(){

        // Falls back to the whole structure when no matching design entry is found
        JSONObject design = null;
        try {
            // Defaults to "{}" when nothing is stored. The loop below runs only when the validator
            // accepts a "data" entry in the parsed structure.
            design = new JSONObject(AppSharedPreferences.getInstance().get("application_structure", "{}"));

            if (Json.validateJsonObject(design, "data")) {
                JSONArray designArray = design.getJSONArray("data");
                for (int i = 0; i < designArray.length(); i++) {
                    JSONObject designObject = designArray.getJSONObject(i);
                    String location = Json.getJsonString(designObject, "location").toLowerCase();
                    String type = Json.getJsonString(designObject, "type").toLowerCase();
                    String design_code = Json.getJsonString(designObject, "design_code").toLowerCase();
                    // The first entry whose location is profile, type is container and design_code
                    // is empty is taken. Case is ignored because all three values are lower-cased
                    // first.
                    if (location.equals("profile") && type.equals("container") && design_code.equals("")) {
                        design = designObject;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // If the JSONObject constructor throws, design stays null, and that null is what
            // setDesign receives.
            e.printStackTrace();
        }

        fragmentMap = new HashMap<>();

        imageButtonSearch = findViewById(R.id.imagebutton_search_open);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // profileActions is assigned later in this same method, so it is set by the time
                // onCreate returns.
                profileActions.callSearchActivity();
            }
        });

        Bundle bundleFragment = new Bundle();
        bundleFragment.putString("message", "show");

        // Every callback below delegates to this one object, which receives the "profile" location
        // and the design chosen above.
        profileActions = new ProfileDesign.DesignProfileActions(this, "profile");
        try {
            profileActions.setDesign(design);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Transaction List Design
        com.miritix.ecommerce.fragments.defaults.transaction.List.FragmentTransactionListener transactionListener = new com.miritix.ecommerce.fragments.defaults.transaction.List.FragmentTransactionListener() {
            @Override
            public void onFragmentTransactionPostInit(View view) {
                try {
                    // Once the transaction fragment's view exists, its design is applied first and
                    // search properties are requested after that.
                    profileActions.initTransactionListDesign(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                profileActions.getSearchProperties();
            }

            @Override
            public void onFragmentTransactionAdapterPostBind(ListAdapter.ViewHolder holder) {
                try {
                    profileActions.initTransactionListElementDesign(holder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTransactionSelected(com.miritix.ecommerce.elements.Transaction selected) {
                profileActions.callTransactionActivity(selected);
            }

            @Override
            public void onTransactionNextPage() {
                // Each request for another page is delegated to profileActions.getTransactions().
                profileActions.getTransactions();
            }
        };
        // The returned fragment is the instance registered with profileActions, given the
        // listener, and added to the pager, so all three refer to the same object.
        transactionFragment = getRestoredFragment(com.miritix.ecommerce.fragments.defaults.transaction.List.class, com.miritix.ecommerce.fragments.defaults.transaction.List.newInstance());
        profileActions.setFragmentTransactionList(transactionFragment);
        transactionFragment.setListener(transactionListener);
        fragmentMap.put("transaction", transactionFragment);

        // History List Design
        List.FragmentHistoryListener historyListener = new List.FragmentHistoryListener() {
            @Override
            public void onFragmentHistoryPostInit(View view) {
                try {
                    profileActions.initHistoryListDesign(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The history list starts loading as soon as its view is set up, through the same
                // getHistory call that paging uses.
                profileActions.getHistory();
            }

            @Override
            public void onFragmentHistoryAdapterPostBind(com.miritix.ecommerce.fragments.defaults.history.ListAdapter.ViewHolder holder) {
                try {
                    profileActions.initHistoryListElementDesign(holder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onHistorySelected(com.miritix.ecommerce.elements.Transaction selected) {

            }

            @Override
            public void onHistoryNextPage() {
                profileActions.getHistory();
            }
        };
        // As with the transaction list, one instance is shared by profileActions, the listener and
        // the pager.
        historyFragment = getRestoredFragment(List.class, List.newInstance());
        profileActions.setFragmentHistoryList(historyFragment);
        historyFragment.setListener(historyListener);
        fragmentMap.put("history", historyFragment);

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible tab's fragment in the
        // resumed state.
        tabAdapter = new TabAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The order of addFragment calls fixes the positions: History is 0 and Transaksi is 1,
        // which onPageSelected relies on.
        tabAdapter.addFragment(historyFragment, "History");

        tabAdapter.addFragment(transactionFragment, "Transaksi");

        viewPager = findViewById(R.id.container_profile);
        viewPager.setAdapter(tabAdapter);
        // The pager has only two pages and a limit of 3, so neither page is torn down while the
        // other is shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: swiping to Transaksi gives position 1 and shows the search button, and
                // returning to History (0) hides it again.
                if (position == 1 ){
                    initDetailButtons(true);
                }else{
                    initDetailButtons(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pager opens on position 0 (History), so the button starts hidden to match.
        initDetailButtons(false);

        tabLayout = findViewById(R.id.container_tablayout);
        // Passing true lets the tabs refresh their titles from the adapter when the adapter's data
        // changes.
        tabLayout.setupWithViewPager(viewPager,true);

        super.initAppBaseActivity();

        super.setAppBaseActivityTitle(null);

    }

    private void initDetailButtons( boolean status){
        if(status) {
            imageButtonSearch.setVisibility(View.VISIBLE);
        }else{
            imageButtonSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Two parallel lists hold each page's fragment and title at the same index. Every page must
     * therefore be added before the adapter is set on the pager, and getCount follows the fragment
     * list.
     */
    public class TabAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<AppBaseFragment> mFragmentList = new ArrayList<>();
        private final ArrayList<String> listTitle = new ArrayList<>();

        public TabAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public AppBaseFragment getItem(int position) {
            return mFragmentList.get(position);
        }

        public void addFragment(AppBaseFragment fragment, String title) {
            mFragmentList.add(fragment);
            listTitle.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listTitle.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
}

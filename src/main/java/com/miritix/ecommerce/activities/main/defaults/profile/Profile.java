/*
 * Builds the profile screen from the stored "application_structure" JSON. It picks the profile
 * container entry and passes it to a ProfileDesign action helper, which styles and drives a single
 * profile fragment shown inside a ViewPager. The fragment reports its events through a listener,
 * and nearly every event is forwarded to that helper. Address selections cascade from country to
 * province, city, district and sub-district, each step loading the next list filtered by the
 * choice just made. The same helper also receives search results that come back through
 * onActivityResult, and it handles the search button.
 */
package com.miritix.ecommerce.activities.main.defaults.profile;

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

public class Profile extends AppBaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabAdapter tabAdapter;
    private ImageButton imageButtonSearch;
    /**
     * Shared by the search click listener, the fragment listener and onActivityResult. It is
     * created partway through initView, so all three only touch it once initView has finished.
     */
    private ProfileDesign.DesignProfileActions profileActions;
    private com.miritix.ecommerce.fragments.defaults.profile.Profile profileFragment;
    private Map<String, AppBaseFragment> fragmentMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 10 that carries data is handed to the helper.
        // Any other result is ignored here.
        if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
            if (profileActions != null) {
                profileActions.setSearchParams(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        // If no matching container is found, this keeps the whole parsed structure, or "{}" when
        // nothing is stored. If parsing the stored string throws, it stays null. Whatever it holds
        // at the end is what setDesign receives.
        JSONObject jsonObject = null;
        try {
            AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
            jsonObject = new JSONObject(appSharedPreferences.get("application_structure", "{}"));

            if (Json.validateJsonObject(jsonObject, "data") == true) {
                JSONArray jsonArrayContainer = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArrayContainer.length(); i++) {
                    JSONObject objectContainer = jsonArrayContainer.getJSONObject(i);
                    // The location and type checks ignore case, and design_code must be empty. The
                    // first entry that matches wins because of the break, and later matches are
                    // never seen.
                    if (Json.getJsonString(objectContainer, "location").toLowerCase().equals("profile") == true && Json.getJsonString(objectContainer, "type").toLowerCase().equals("container") == true && Json.getJsonString(objectContainer, "design_code").toLowerCase().equals("") == true) {
                        jsonObject = objectContainer;
                        break;
                    }
                }
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        fragmentMap = new HashMap<String, AppBaseFragment>();
        imageButtonSearch = findViewById(R.id.imagebutton_search_open);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // profileActions is assigned further down in initView, before any click can be
                // delivered.
                profileActions.callSearchActivity();
            }
        });

        Bundle bundle = new Bundle();
        // The bundle is attached to the fragment only after its listener and helper link are set
        // up.
        bundle.putString("message", "show");
        profileFragment = getRestoredFragment(com.miritix.ecommerce.fragments.defaults.profile.Profile.class, com.miritix.ecommerce.fragments.defaults.profile.Profile.newInstance());
        profileActions = new ProfileDesign.DesignProfileActions(Profile.this, "profile");
        try {
            profileActions.setDesign(jsonObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        com.miritix.ecommerce.fragments.defaults.profile.Profile.OnFragmentProfileActions profileListener = new com.miritix.ecommerce.fragments.defaults.profile.Profile.OnFragmentProfileActions() {
            @Override
            public void onProfileFragmentPostInit(View view) {
                try {
                    // The design is applied to the fragment's view before countries are requested,
                    // so the first list lands in a styled view.
                    profileActions.initProfileDesign(view);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // Loading countries starts the address cascade. Each change callback below then
                // loads the next level using the chosen value as the filter.
                profileActions.getCountries();
            }

            @Override
            public void onProfileCountryChanged(String filter) {
                profileActions.getProvinces(filter);
            }

            @Override
            public void onProfileProvinceChanged(String filter) {
                profileActions.getCities(filter);
            }

            @Override
            public void onProfileCityChanged(String filter) {
                profileActions.getDistricts(filter);
            }

            @Override
            public void onProfileDistrictChanged(String filter) {
                profileActions.getSubDistricts(filter);
            }

            @Override
            public void onProfileSubDistrictChanged(String filter) {

            }

            @Override
            public void onProfileChangePasswordPressed() {
                profileActions.callPasswordActivity();
            }

            @Override
            public void onProfileUpdatePressed() {
                profileActions.preSubmitProfile();
            }

            @Override
            public void onProfileLogoutPressed() {
                // Logout goes to the base activity instead of the design helper.
                Profile.super.logoutProcess(Profile.this);
            }

            @Override
            public void onVoucherPressed() {
                profileActions.callVoucherActivity();
            }

            @Override
            public void onCouponPressed() {
                profileActions.callCouponsActivity();
            }
        };
        profileFragment.setListener(profileListener);

        profileActions.setFragmentProfile(profileFragment);
        profileFragment.setArguments(bundle);

        fragmentMap.put("profile", profileFragment);
        // With this behaviour, only the page currently on screen is moved to the resumed state.
        tabAdapter = new TabAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabAdapter.addFragment(profileFragment, "Profile");
        viewPager = findViewById(R.id.container_profile);
        viewPager.setAdapter(tabAdapter);
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The search button shows only while the page at index 2 is selected.
                initDetailButtons(position == 2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Hidden at start because page 0 is shown first, and the page-change callback does not
        // fire for that initial page.
        initDetailButtons(false);
        tabLayout = findViewById(R.id.container_tablayout);
        tabLayout.setupWithViewPager(viewPager, true);
        // The tab strip stays linked to the pager but is hidden from view.
        tabLayout.setVisibility(View.GONE);

        // Base activity setup runs after this screen's own views are wired.
        super.initAppBaseActivity();
        super.setAppBaseActivityTitle(null);
    }

    private void initDetailButtons(boolean checked) {
        if (checked == true) {
            imageButtonSearch.setVisibility(View.VISIBLE);
        }
        else {
            imageButtonSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists. Every addFragment call appends to both, so
     * index i in one always matches index i in the other.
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

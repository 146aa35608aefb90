/*
 * Shows a signed-in member's profile in a fragment, lets the member edit contact details and a
 * five-level address chain (country, province, city, district, sub district), and reports every
 * user action to a host listener instead of loading or saving anything itself. The host fills the
 * screen through setProfile and the refresh methods, and reads the edited form back through
 * getProfileData. Each address field is an auto-complete box backed by a LocationAdapter over one
 * of the location lists. Typing is debounced, the text is matched to a known location by name, the
 * matched id goes to the listener, and the next level down is emptied. Names from a loaded profile
 * wait in tempStringValues until the list for their level arrives, so the chain is restored one
 * level at a time.
 */
package com.miritix.ecommerce.fragments.defaults.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.activities.AppBaseActivity;
import com.miritix.ecommerce.elements.Location;
import com.miritix.ecommerce.fragments.AppBaseFragment;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.utilities.common.Date;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppBaseFragment
{
    /* Data */
    private View view;
    /**
     * Backing list for the country adapter. The adapter holds this same ArrayList, so the refresh
     * and clear methods change it in place and then notify the adapter rather than assigning a new
     * list.
     */
    private ArrayList<Location> countries;
    /**
     * The province, city, district and sub district lists follow the same in-place rule as
     * countries, one list per address level.
     */
    private ArrayList<Location> provinces;
    private ArrayList<Location> cities;
    private ArrayList<Location> districts;
    private ArrayList<Location> subDistricts;
    /**
     * Location names from the last setProfile call, under the keys "province", "city", "district"
     * and "subdistrict". Each entry is used once and removed by the matching refresh method, and
     * clearProfile drops them all.
     */
    private Map<String,String> tempStringValues;

    /* Texts */
    private TextView textViewFullName;
    private TextView textViewMemberName;
    private TextView textViewPoint;
    private TextView textViewECash;
    private TextView textViewVoucher;
    private TextView textViewCoupon;

    /* Warnings */
    private AppCompatTextView textViewWarningCountry;
    /**
     * Warning views under each address box, made visible by that box's watcher when the typed text
     * matches no known location and hidden again on a match.
     */
    private AppCompatTextView textViewWarningProvince;
    private AppCompatTextView textViewWarningCity;
    private AppCompatTextView textViewWarningDistrict;
    private AppCompatTextView textViewWarningSubDistrict;
    /**
     * Warning texts are loaded from resources in onCreateView; the location ones are shown by the
     * address watchers.
     */
    private String warningEmail;
    private String warningCountry;
    private String warningProvince;
    private String warningCity;
    private String warningDistrict;
    private String warningSubDistrict;

    /* Edit Texts */
    private TextInputEditText editTextName;
    private TextInputEditText editTextExpired;
    private TextInputEditText editTextEmail;
    private TextInputEditText editTextPhone;
    private TextInputEditText editTextMobile;
    private TextInputEditText editTextFax;
    private TextInputEditText editTextAddress;
    private TextInputEditText editTextZipCode;
    private TextInputEditText editTextDebt;

    /* Buttons */
    private MaterialButton buttonLogout;
    private MaterialButton buttonChangePassword;
    private MaterialButton buttonSubmit;

    /* Auto Completes */
    private AutoCompleteTextView autoCompleteTextViewCountry;
    private AutoCompleteTextView autoCompleteTextViewProvince;
    private AutoCompleteTextView autoCompleteTextViewCity;
    private AutoCompleteTextView autoCompleteTextViewDistrict;
    private AutoCompleteTextView autoCompleteTextViewSubDistrict;
    /**
     * The adapters are built over the location lists before the boxes are looked up, and the text
     * watchers and getProfileData call their getLocation to turn typed text into a location.
     */
    private LocationAdapter autoCompleteCountryLocationAdapter;
    private LocationAdapter autoCompleteProvinceLocationAdapter;
    private LocationAdapter autoCompleteCityLocationAdapter;
    private LocationAdapter autoCompleteDistrictLocationAdapter;
    private LocationAdapter autoCompleteSubDistrictLocationAdapter;

    /* Listener */
    private OnFragmentProfileActions actions;

    /**
     * Creates the fragment with an empty argument bundle. The listener is not passed here; it
     * comes from setListener or from onAttach.
     */
    public static Profile newInstance()
    {
        Profile fragment = new Profile();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public Profile()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    /**
     * Builds the view, creates the empty location lists, wires the five cascading address boxes
     * and the buttons, and finally hands the inflated view to the listener. Because the lists,
     * adapters and views are created here, the refresh, clear and setProfile methods can only be
     * called after this method has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Debounce delay, passed to Handler.postDelayed in milliseconds, shared by all five
        // address watchers.
        int delayHandlerLong = getResources().getInteger(R.integer.delay_long);

        countries = new ArrayList<>();
        provinces = new ArrayList<>();
        cities = new ArrayList<>();
        districts = new ArrayList<>();
        subDistricts = new ArrayList<>();
        tempStringValues = new HashMap<>();

        /* Warnings */
        warningEmail = getResources().getString(R.string.profile_warning_email_empty_label);
        warningCountry = getResources().getString(R.string.profile_warning_country_invalid_label);
        warningProvince = getResources().getString(R.string.profile_warning_province_invalid_label);
        warningCity = getResources().getString(R.string.profile_warning_city_invalid_label);
        warningDistrict = getResources().getString(R.string.profile_warning_district_invalid_label);
        warningSubDistrict = getResources().getString(R.string.profile_warning_subdistrict_invalid_label);

        /* Texts */
        textViewFullName = view.findViewById(R.id.textView_fullname);
        textViewMemberName = view.findViewById(R.id.textView_membername);
        textViewWarningCountry = view.findViewById(R.id.textview_warning_country);
        textViewWarningProvince = view.findViewById(R.id.textview_warning_province);
        textViewWarningCity = view.findViewById(R.id.textview_warning_city);
        textViewWarningDistrict = view.findViewById(R.id.textview_warning_district);
        textViewWarningSubDistrict = view.findViewById(R.id.textview_warning_subdistrict);
        textViewPoint = view.findViewById(R.id.textview_point);
        textViewECash = view.findViewById(R.id.textview_ecash);
        textViewVoucher = view.findViewById(R.id.textview_voucher);
        textViewCoupon = view.findViewById(R.id.textview_coupon);

        /* Edit Texts */
        editTextName = view.findViewById(R.id.textinputedittext_name);
        editTextExpired = view.findViewById(R.id.textinputedittext_expired);
        editTextEmail = view.findViewById(R.id.textinputedittext_email);
        // Email is display-only
        editTextEmail.setEnabled(false);

        editTextPhone = view.findViewById(R.id.textinputedittext_phone);
        editTextMobile = view.findViewById(R.id.textinputedittext_mobile);
        editTextFax = view.findViewById(R.id.textinputedittext_fax);
        editTextAddress = view.findViewById(R.id.textinputedittext_address);
        editTextZipCode = view.findViewById(R.id.textinputedittext_zipcode);
        editTextDebt = view.findViewById(R.id.textinputedittext_debt);

        /* Auto Complete Adapters */
        autoCompleteCountryLocationAdapter = new LocationAdapter(getActivity(), R.layout.autocomplete_dropdown_imageitem, countries);
        autoCompleteProvinceLocationAdapter = new LocationAdapter(getActivity(), R.layout.autocomplete_dropdown_imageitem, provinces);
        autoCompleteCityLocationAdapter = new LocationAdapter(getActivity(), R.layout.autocomplete_dropdown_imageitem, cities);
        autoCompleteDistrictLocationAdapter = new LocationAdapter(getActivity(), R.layout.autocomplete_dropdown_imageitem, districts);
        autoCompleteSubDistrictLocationAdapter = new LocationAdapter(getActivity(), R.layout.autocomplete_dropdown_imageitem, subDistricts);

        /* Country Auto Complete Text View */
        autoCompleteTextViewCountry = view.findViewById(R.id.autocompletetextview_country);
        autoCompleteTextViewCountry.setAdapter(autoCompleteCountryLocationAdapter);
        // AutoCompleteTextView treats a threshold of zero or less as one, so filtering starts from
        // the first typed character.
        autoCompleteTextViewCountry.setThreshold(0);
        // Opens the full dropdown when an already focused box is touched. Returning false lets the
        // box still handle the touch normally, so the first touch only focuses it and cursor
        // placement keeps working.
        autoCompleteTextViewCountry.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                    autoCompleteTextViewCountry.showDropDown();

                return false;
            }
        });

        // Debounced watcher: every edit cancels the pending check and schedules a new one, so only
        // text that stays unchanged for the whole delay is looked up. For example, typing three
        // characters faster than the delay produces one lookup with all three characters, not
        // three lookups.
        autoCompleteTextViewCountry.addTextChangedListener(new TextWatcher()
        {
            // The Handler is created on the thread building the view, which is the main thread, so
            // the delayed check may touch views directly.
            Handler handler = new Handler();
            Runnable runnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Cancelling here, before afterTextChanged posts the replacement, leaves at most one
            // pending check per box.
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                // Remove previous handler callback if any, then create new handler runnable callback
                handler.removeCallbacks(runnable);
            }

            // s is the live Editable, so the runnable reads the text as it is when it runs, not as
            // it was when it was posted.
            @Override
            public void afterTextChanged(final Editable s)
            {
                // Delay the handler
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Skips the check when the fragment has been detached before the delay ran
                        // out.
                        if (getActivity() != null)
                        {
                            // Only if the typed name matches a known location
                            Location location = autoCompleteCountryLocationAdapter.getLocation(null, s.toString());

                            // Only a match reports an id. An unmatched or empty text shows the
                            // warning and makes no listener call.
                            if (location != null)
                            {
                                actions.onProfileCountryChanged(location.getId());

                                // Hide warning
                                textViewWarningCountry.setVisibility(View.GONE);
                                textViewWarningCountry.setText("");
                            }
                            else
                            {
                                // Enable error text
                                textViewWarningCountry.setVisibility(View.VISIBLE);
                                textViewWarningCountry.setText(warningCountry);
                            }

                            // When the country is different, clear everything below it
                            autoCompleteTextViewProvince.setText("");
                            // Setting the province text to empty fires the province watcher, which
                            // after its own delay empties the city box, and so on. One country
                            // change therefore empties every lower level in turn, each one delay
                            // later. The lower list is emptied here at once so stale provinces
                            // cannot be matched in the meantime. This runs on a match too.
                            clearProvince();
                        }
                    }
                };
                // Posting with a delay instead of running now is what lets the next onTextChanged
                // cancel this check if another edit comes first.
                handler.postDelayed(runnable, delayHandlerLong);
            }
        });

        /* Province Auto Complete Text View */
        autoCompleteTextViewProvince = view.findViewById(R.id.autocompletetextview_province);
        autoCompleteTextViewProvince.setAdapter(autoCompleteProvinceLocationAdapter);
        autoCompleteTextViewProvince.setThreshold(0);
        autoCompleteTextViewProvince.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                    autoCompleteTextViewProvince.showDropDown();

                return false;
            }
        });

        // Same debounced match-and-report steps as the country box, one level lower. A match calls
        // onProfileProvinceChanged, and in either case the city box and city list are emptied.
        autoCompleteTextViewProvince.addTextChangedListener(new TextWatcher()
        {
            Handler handler = new Handler();
            Runnable runnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                // Remove previous handler callback if any, then create new handler runnable callback
                handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Delay the handler
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            // Only if the typed name matches a known location
                            Location location = autoCompleteProvinceLocationAdapter.getLocation(null, s.toString());

                            if (location != null)
                            {
                                // The id comes from the province list as it stands when the check
                                // runs, which refreshProvinces replaces for each new country.
                                actions.onProfileProvinceChanged(location.getId());

                                textViewWarningProvince.setVisibility(View.GONE);
                                textViewWarningProvince.setText("");
                            }
                            else
                            {
                                textViewWarningProvince.setVisibility(View.VISIBLE);
                                textViewWarningProvince.setText(warningProvince);
                            }

                            // When the province is different, clear everything below it
                            autoCompleteTextViewCity.setText("");
                            // Emptying the city box fires the city watcher, which carries the
                            // reset on to the district and sub district levels.
                            clearCity();
                        }
                    }
                };
                handler.postDelayed(runnable, delayHandlerLong);
            }
        });

        /* City Auto Complete Text View */
        autoCompleteTextViewCity = view.findViewById(R.id.autocompletetextview_city);
        autoCompleteTextViewCity.setAdapter(autoCompleteCityLocationAdapter);
        autoCompleteTextViewCity.setThreshold(0);
        autoCompleteTextViewCity.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                    autoCompleteTextViewCity.showDropDown();

                return false;
            }
        });

        // City level of the chain: a match calls onProfileCityChanged, and in either case the
        // district box and district list are emptied.
        autoCompleteTextViewCity.addTextChangedListener(new TextWatcher()
        {
            Handler handler = new Handler();
            Runnable runnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                // Remove previous handler callback if any, then create new handler runnable callback
                handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Delay the handler
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            // Only if the typed name matches a known location
                            Location location = autoCompleteCityLocationAdapter.getLocation(null, s.toString());

                            if (location != null)
                            {
                                actions.onProfileCityChanged(location.getId());

                                // Hide warning
                                textViewWarningCity.setVisibility(View.GONE);
                                textViewWarningCity.setText("");
                            }
                            else
                            {
                                // Enable error text
                                textViewWarningCity.setVisibility(View.VISIBLE);
                                textViewWarningCity.setText(warningCity);
                            }

                            // When the city is different, clear everything below it
                            autoCompleteTextViewDistrict.setText("");
                            // Emptying the district box fires the district watcher, which in turn
                            // empties the sub district level.
                            clearDistrict();
                        }
                    }
                };
                handler.postDelayed(runnable, delayHandlerLong);
            }
        });

        /* District Auto Complete Text View */
        autoCompleteTextViewDistrict = view.findViewById(R.id.autocompletetextview_district);
        autoCompleteTextViewDistrict.setAdapter(autoCompleteDistrictLocationAdapter);
        autoCompleteTextViewDistrict.setThreshold(0);
        autoCompleteTextViewDistrict.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                    autoCompleteTextViewDistrict.showDropDown();

                return false;
            }
        });

        // District level of the chain: a match calls onProfileDistrictChanged, and in either case
        // the sub district box and list are emptied.
        autoCompleteTextViewDistrict.addTextChangedListener(new TextWatcher()
        {
            Handler handler = new Handler();
            Runnable runnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                // Remove previous handler callback if any, then create new handler runnable callback
                handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Delay the handler
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            // Only if the typed name matches a known location
                            Location location = autoCompleteDistrictLocationAdapter.getLocation(null, s.toString());

                            if (location != null)
                            {
                                actions.onProfileDistrictChanged(location.getId());

                                // Hide warning
                                textViewWarningDistrict.setVisibility(View.GONE);
                                textViewWarningDistrict.setText("");
                            }
                            else
                            {
                                // Enable error text
                                textViewWarningDistrict.setVisibility(View.VISIBLE);
                                textViewWarningDistrict.setText(warningDistrict);
                            }

                            // When the district is different, clear everything below it
                            autoCompleteTextViewSubDistrict.setText("");
                            // The sub district is the last level, so its own watcher clears
                            // nothing further.
                            clearSubDistrict();
                        }
                    }
                };
                handler.postDelayed(runnable, delayHandlerLong);
            }
        });

        /* Sub District Auto Complete Text View */
        autoCompleteTextViewSubDistrict = view.findViewById(R.id.autocompletetextview_subdistrict);
        autoCompleteTextViewSubDistrict.setAdapter(autoCompleteSubDistrictLocationAdapter);
        autoCompleteTextViewSubDistrict.setThreshold(0);
        autoCompleteTextViewSubDistrict.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.hasFocus())
                    autoCompleteTextViewSubDistrict.showDropDown();

                return false;
            }
        });

        // Last level of the chain. It only reports a match or shows its warning, since no level
        // lies below it.
        autoCompleteTextViewSubDistrict.addTextChangedListener(new TextWatcher()
        {
            Handler handler = new Handler();
            Runnable runnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count)
            {
                // Remove previous handler callback if any, then create new handler runnable callback
                handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Delay the handler
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            // Only if the typed name matches a known location
                            Location location = autoCompleteSubDistrictLocationAdapter.getLocation(null, s.toString());

                            if (location != null)
                            {
                                // A matched sub district completes the address; getProfileData
                                // resolves the same ids again from the box texts when the form is
                                // read.
                                actions.onProfileSubDistrictChanged(location.getId());

                                // Hide warning
                                textViewWarningSubDistrict.setVisibility(View.GONE);
                                textViewWarningSubDistrict.setText("");
                            }
                            else
                            {
                                // Enable error text
                                textViewWarningSubDistrict.setVisibility(View.VISIBLE);
                                textViewWarningSubDistrict.setText(warningSubDistrict);
                            }
                        }
                    }
                };
                handler.postDelayed(runnable, delayHandlerLong);

            }
        });

        /* Button Submit */
        buttonSubmit = view.findViewById(R.id.button_submit);
        // Submit only notifies the listener; reading the form is left to getProfileData.
        buttonSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actions.onProfileUpdatePressed();
            }
        });

        /* Button Change Password */
        buttonChangePassword = view.findViewById(R.id.button_changepassword);
        // Change password is handed straight to the listener; nothing on the form is read or
        // changed here.
        buttonChangePassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actions.onProfileChangePasswordPressed();
            }
        });

        /* Coupon */
        ((View)textViewCoupon.getParent()).setOnClickListener(new View.OnClickListener()
        {
            // The listener sits on the parent of the coupon text view, so tapping anywhere in that
            // row reports onCouponPressed.
            @Override
            public void onClick(View v)
            {
                actions.onCouponPressed();
            }
        });

        /* Voucher */
        ((View)textViewVoucher.getParent()).setOnClickListener(new View.OnClickListener()
        {
            // Same whole-row tap target as the coupon row, reporting onVoucherPressed.
            @Override
            public void onClick(View v)
            {
                actions.onVoucherPressed();
            }
        });

        /* Button Logout */
        buttonLogout = view.findViewById(R.id.button_logout);
        // Logout is handed to the listener; the fragment does not clear its own fields here.
        buttonLogout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actions.onProfileLogoutPressed();
            }
        });

        // Handing the view over last lets the listener start loading data once every box, adapter
        // and button exists.
        actions.onProfileFragmentPostInit(view);

        return view;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Restores a listener that onDetach parked in the activity's temp data under
     * "fragment_profile_listener", so a fragment re-attached to an AppBaseActivity gets its
     * callbacks back without setListener.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof AppBaseActivity)
        {
            Object object = ((AppBaseActivity)context).getTempData("fragment_profile_listener");
            // Any other object stored under that key is ignored, and actions keeps whatever value
            // it already had.
            if(object instanceof OnFragmentProfileActions)
                actions = (OnFragmentProfileActions) object;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Parks the listener on the activity before dropping it, for onAttach to pick up. With a
        // host that is not an AppBaseActivity the listener is simply dropped.
        if (getActivity() instanceof AppBaseActivity)
            ((AppBaseActivity)getActivity()).setTempData("fragment_profile_listener", actions);

        actions = null;
    }

    /**
     * Each time the fragment comes back to the front, the shown data is wiped and the listener is
     * asked to load it again. On first display this follows the same listener call made at the end
     * of onCreateView.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Clear Profile data, then re-init the fragment so the data will be loaded
        clearProfile();

        actions.onProfileFragmentPostInit(view);
    }

    /**
     * Fills the screen from a response whose member fields sit under "data"; if that check fails,
     * nothing on screen changes. Each amount (point, cash, voucher, coupon, debt) is read as text.
     * An empty string becomes "0", and text that does not parse as a double falls back to 0.0, so
     * "", "0" and "abc" all display as zero, while "1500" is parsed to 1500.0 before formatting.
     */
    public void setProfile(JSONObject data) throws JSONException
    {
        if (Json.validateJsonObject(data, "data"))
        {
            JSONObject object = data.getJSONObject("data");
            String tempPoint = Json.getJsonString(object, "point");
            // The empty-string check runs before parsing because Double.parseDouble rejects an
            // empty string.
            if (tempPoint.equals(""))
                tempPoint = "0";

            double point = 0.0;
            try { point = Double.parseDouble(tempPoint); }
            catch (NumberFormatException e) { /* Just use 0.0 as the point and ignore exception */ }
            // All five amounts use the same formatter with "." and ","; only the text around the
            // number differs.
            String strPoint = Text.convertToStringDecimal(point, ".", ",") + " Poin";
            textViewPoint.setText(strPoint);

            String tempCash = Json.getJsonString(object, "cash");
            if (tempCash.equals(""))
                tempCash = "0";

            double cash = 0.0;
            try { cash = Double.parseDouble(tempCash); }
            catch (NumberFormatException e) { /* Just use 0.0 as the cash and ignore exception */ }
            String strCash = "Rp " + Text.convertToStringDecimal(cash, ".", ",") + " E-Cash";
            textViewECash.setText(strCash);

            String tempVoucher = Json.getJsonString(object, "voucher");
            if (tempVoucher.equals(""))
                tempVoucher = "0";

            double voucher = 0.0;
            try { voucher = Double.parseDouble(tempVoucher); }
            catch (NumberFormatException e) { /* Just use 0.0 as the voucher and ignore exception */ }
            String strVoucher =  Text.convertToStringDecimal(voucher, ".", ",") + " Voucher";
            textViewVoucher.setText(strVoucher);

            String tempCoupon = Json.getJsonString(object, "coupon");
            if (tempCoupon.equals(""))
                tempCoupon = "0";

            double coupon = 0.0;
            try { coupon = Double.parseDouble(tempCoupon); }
            catch (NumberFormatException e) { /* Just use 0.0 as the coupon and ignore exception */ }
            String strCoupon =  Text.convertToStringDecimal(coupon, ".", ",") + " Kupon";
            textViewCoupon.setText(strCoupon);

            // The name goes both into the header text and into the editable name field, and only
            // the editable one is read back by getProfileData.
            textViewFullName.setText(Json.getJsonString(object, "name"));
            textViewFullName.setVisibility(View.VISIBLE);

            textViewMemberName.setText(Json.getJsonString(object, "member"));
            textViewMemberName.setVisibility(View.VISIBLE);

            /* Edit Texts */
            editTextName.setText(Json.getJsonString(object, "name"));
            editTextName.setVisibility(View.VISIBLE);

            // The end date is read with the year-month-day pattern and shown with the
            // day-month-year pattern.
            editTextExpired.setText(Date.changeDateStringFormat(Json.getJsonString(object, "date_end"),
                            "yyyy-MM-dd", "dd-MM-yyyy"));
            // Email is filled even though its box is disabled, and getProfileData still sends this
            // value back.
            editTextEmail.setText(Json.getJsonString(object, "email"));
            editTextMobile.setText(Json.getJsonString(object, "mobile"));
            editTextPhone.setText(Json.getJsonString(object, "phone"));
            editTextFax.setText(Json.getJsonString(object, "fax"));
            editTextAddress.setText(Json.getJsonString(object, "address"));
            editTextZipCode.setText(Json.getJsonString(object, "zip"));

            /* Temp Values */
            tempStringValues.put("province", Json.getJsonString(object, "province_name"));
            tempStringValues.put("city", Json.getJsonString(object, "city_name"));
            tempStringValues.put("district", Json.getJsonString(object, "district_name"));
            tempStringValues.put("subdistrict", Json.getJsonString(object, "subdistrict_name"));

            // Setting the country text starts the restore chain. After the debounce, the country
            // watcher matches the name, reports its id and empties the province box, and the next
            // refreshProvinces call puts the stored province name in, repeating the steps down to
            // the sub district. The country must already be in countries for this to match, since
            // refreshCountries does not re-run the watcher.
            autoCompleteTextViewCountry.setText(Json.getJsonString(object, "country_name"));

            String tempDebt = Json.getJsonString(object, "debt");
            if (tempDebt.equals(""))
                tempDebt = "0";

            double debt = 0.0;
            try { debt = Double.parseDouble(tempDebt); }
            catch (NumberFormatException e) { /* Just use 0.0 as the Debt and ignore exception */ }
            String strDebt = "Rp " + Text.convertToStringDecimal(debt, ".", ",");
            // Debt is shown as a formatted currency string in an edit text, and getProfileData
            // does not read it back.
            editTextDebt.setText(strDebt);

            Log.wtf(getClass().getName(), "Post Set profile");
        }
    }

    public void setListener(OnFragmentProfileActions listener)
    {
        actions = listener;
    }

    /**
     * Empties the shown fields and discards any stored lower location names, so a later refresh
     * does not re-apply names from an earlier profile.
     */
    public void clearProfile()
    {
        /* Texts Clear */
        textViewPoint.setText("");
        textViewECash.setText("");
        textViewVoucher.setText("");
        textViewCoupon.setText("");
        textViewFullName.setText("");
        textViewMemberName.setText("");

        editTextName.setText("");
        editTextExpired.setText("");
        editTextExpired.setText("");
        editTextEmail.setText("");
        editTextMobile.setText("");
        editTextPhone.setText("");
        editTextFax.setText("");
        editTextAddress.setText("");
        editTextZipCode.setText("");

        tempStringValues.clear();

        // Only the country box is cleared directly. Its watcher then empties the province box
        // after the delay, and the watchers clear the remaining levels one by one.
        autoCompleteTextViewCountry.setText("");

        editTextDebt.setText("");
    }

    /**
     * Replaces the country list in place. Unlike the lower refresh methods, it does not re-set the
     * country text, so text already in the box is not checked again against the new list.
     */
    public void refreshCountries(ArrayList<Location> items)
    {
        countries.clear();
        countries.addAll(items);

        autoCompleteCountryLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the country choices without touching the text in the country box.
     */
    public void clearCountry()
    {
        countries.clear();

        autoCompleteCountryLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the province list, then puts text into the province box in both branches. Setting
     * text fires the province watcher, so the new list is matched, the id is reported and the city
     * level is reset. For example, after setProfile has stored a province name, the first
     * refreshProvinces writes that name and removes the key, so a second refresh only re-sets
     * whatever the box already holds.
     */
    public void refreshProvinces(ArrayList<Location> items)
    {
        provinces.clear();
        provinces.addAll(items);

        autoCompleteProvinceLocationAdapter.notifyDataSetChanged();

        Log.wtf(getClass().getName(), "Pre refresh Provinces Temp String: " + tempStringValues);

        // A stored province name from the loaded profile is applied once
        if (tempStringValues.containsKey("province"))
        {
            // The stored name replaces whatever the box held, including text typed before the list
            // arrived.
            autoCompleteTextViewProvince.setText(tempStringValues.get("province"));
            tempStringValues.remove("province");
        }
        else
        {
            // Re-set the current text so the province watcher runs again against the new list
            autoCompleteTextViewProvince.setText(autoCompleteTextViewProvince.getText().toString());
        }

        Log.wtf(getClass().getName(), "Post refresh Provinces Temp String: " + tempStringValues);
    }

    /**
     * Empties the province choices only. The box text is left to the caller; in the country
     * watcher it is emptied just before this call.
     */
    public void clearProvince()
    {
        provinces.clear();

        autoCompleteProvinceLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Same one-time stored-name rule as refreshProvinces, one level lower. Setting the city text
     * fires the city watcher, which reports the matched city and resets the district level.
     */
    public void refreshCities(ArrayList<Location> items)
    {
        cities.clear();
        cities.addAll(items);

        autoCompleteCityLocationAdapter.notifyDataSetChanged();

        // A stored city name from the loaded profile is applied once
        if (tempStringValues.containsKey("city"))
        {
            autoCompleteTextViewCity.setText(tempStringValues.get("city"));
            tempStringValues.remove("city");
        }
        else
        {
            // Re-set the current text so the city watcher runs again against the new list
            autoCompleteTextViewCity.setText(autoCompleteTextViewCity.getText().toString());
        }
    }

    /**
     * Used by the province watcher right after it empties the city box; leaves the city text
     * untouched.
     */
    public void clearCity()
    {
        cities.clear();

        autoCompleteCityLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Same one-time stored-name rule for districts. Setting the text fires the district watcher,
     * which reports the match and resets the sub district level.
     */
    public void refreshDistricts(ArrayList<Location> items)
    {
        districts.clear();
        districts.addAll(items);

        autoCompleteDistrictLocationAdapter.notifyDataSetChanged();

        // A stored district name from the loaded profile is applied once
        if (tempStringValues.containsKey("district"))
        {
            autoCompleteTextViewDistrict.setText(tempStringValues.get("district"));
            tempStringValues.remove("district");
        }
        else
        {
            // Re-set the current text so the district watcher runs again against the new list
            autoCompleteTextViewDistrict.setText(autoCompleteTextViewDistrict.getText().toString());
        }
    }

    /**
     * Used by the city watcher right after it empties the district box.
     */
    public void clearDistrict()
    {
        districts.clear();

        autoCompleteDistrictLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Same one-time stored-name rule for the last level. Its watcher only reports the match or
     * shows the warning.
     */
    public void refreshSubDistricts(ArrayList<Location> items)
    {
        subDistricts.clear();
        subDistricts.addAll(items);

        autoCompleteSubDistrictLocationAdapter.notifyDataSetChanged();

        // A stored sub district name from the loaded profile is applied once
        if (tempStringValues.containsKey("subdistrict"))
        {
            autoCompleteTextViewSubDistrict.setText(tempStringValues.get("subdistrict"));
            tempStringValues.remove("subdistrict");
        }
        else
        {
            // Re-set the current text so the sub district watcher runs again against the new list
            autoCompleteTextViewSubDistrict.setText(autoCompleteTextViewSubDistrict.getText().toString());
        }
    }

    /**
     * Used by the district watcher right after it empties the sub district box.
     */
    public void clearSubDistrict()
    {
        subDistricts.clear();

        autoCompleteSubDistrictLocationAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the update payload from the form. Ids are resolved top-down, and each level is looked
     * up only if the level above it matched, so the first unmatched box stops the walk. For
     * example, with country and province matched but a city text that matches nothing, id_city,
     * id_district and id_subdistrict stay null. Android's org.json put removes a key whose value
     * is null, so those keys are absent from the result.
     */
    public JSONObject getProfileData() throws JSONException
    {
        // The stored login must be a JSON string, since it is read as a String and parsed. With
        // nothing stored, "{}" is parsed, which yields an object with no "id".
        JSONObject loginObject = new JSONObject(AppSharedPreferences.getInstance().get("current_login", "{}"));

        // The user id comes from the stored login, not from the profile shown on screen.
        String idUser = Json.getJsonString(loginObject, "id");

        String idCountry = null;
        String idProvince = null;
        String idCity = null;
        String idDistrict = null;
        String idSubDistrict = null;

        // Matching uses the current box text at call time, so a name typed within the debounce
        // delay is resolved here even if its watcher has not run yet.
        Location location = autoCompleteCountryLocationAdapter.getLocation(null, autoCompleteTextViewCountry.getText().toString());
        if (location != null)
        {
            idCountry = location.getId();

            if (idCountry != null)
            {
                location = autoCompleteProvinceLocationAdapter.getLocation(null, autoCompleteTextViewProvince.getText().toString());
                if (location != null)
                {
                    idProvince = location.getId();

                    if (idProvince != null)
                    {
                        location = autoCompleteCityLocationAdapter.getLocation(null, autoCompleteTextViewCity.getText().toString());
                        if (location != null)
                        {
                            idCity = location.getId();

                            if (idCity != null)
                            {
                                location = autoCompleteDistrictLocationAdapter.getLocation(null, autoCompleteTextViewDistrict.getText().toString());
                                if (location != null)
                                {
                                    idDistrict = location.getId();

                                    if (idDistrict != null)
                                    {
                                        location = autoCompleteSubDistrictLocationAdapter.getLocation(null, autoCompleteTextViewSubDistrict.getText().toString());
                                        if (location != null)
                                            idSubDistrict = location.getId();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every text field is sent as shown, including the disabled email box. The expiry date and
        // debt boxes are not sent.
        JSONObject object = new JSONObject();
        object.put("id", idUser);
        object.put("name", editTextName.getText().toString());
        object.put("email", editTextEmail.getText().toString());
        object.put("mobile", editTextMobile.getText().toString());
        object.put("phone", editTextPhone.getText().toString());
        object.put("fax", editTextFax.getText().toString());
        object.put("address", editTextAddress.getText().toString());
        object.put("zip", editTextZipCode.getText().toString());
        object.put("id_country", idCountry);
        object.put("id_province", idProvince);
        object.put("id_city", idCity);
        object.put("id_district", idDistrict);
        object.put("id_subdistrict", idSubDistrict);

        return object;
    }

    /**
     * Locks or unlocks only the five address boxes and the submit button; the other text fields
     * keep their state either way.
     */
    public void enableSubmit(boolean value)
    {
        autoCompleteTextViewCountry.setEnabled(value);
        autoCompleteTextViewProvince.setEnabled(value);
        autoCompleteTextViewCity.setEnabled(value);
        autoCompleteTextViewDistrict.setEnabled(value);
        autoCompleteTextViewSubDistrict.setEnabled(value);

        buttonSubmit.setEnabled(value);
    }

    /**
     * ArrayAdapter over a list the fragment owns and changes in place. Counts, items and row views
     * are read straight from that list, and its filter never narrows it, so the dropdown offers
     * the whole current list whatever has been typed.
     */
    private class LocationAdapter extends ArrayAdapter<Location>
    {
        private Context context;
        private int resourceId;
        private List<Location> items;
        private Filter locationFilter = new Filter()
        {
            // Picking an entry writes its name into the box, which the text watcher then matches
            // back to the same location by name.
            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                return ((Location)resultValue).getName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Returns every item unfiltered instead of ArrayAdapter's default contains matching.
                if (constraint != null)
                {
                    // The results share the adapter's own list rather than a copy.
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = items;
                    filterResults.count = items.size();

                    return filterResults;
                }
                else
                {
                    // With a null constraint an empty result is returned. Since publishResults
                    // does nothing, neither case changes what the adapter shows.
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
            }
        };

        /**
         * Keeps its own reference to the list passed to super, so getCount and getItem read the
         * fragment's list directly.
         */
        public LocationAdapter(Context context, int resourceId, List<Location> items)
        {
            super(context, resourceId, items);

            this.context = context;
            this.resourceId = resourceId;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // Reads the shared list, so the count follows in-place changes made by the fragment.
            return items.size();
        }

        @Override
        public Location getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions are used as ids.
            return position;
        }

        /**
         * Reuses a recycled row when one is given, otherwise inflates resourceId with the
         * activity's inflater, which requires the context passed in to be an Activity. Only the
         * name text is filled in.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView==null)
                convertView = ((Activity)context).getLayoutInflater().inflate(resourceId, parent, false);

            Location item = items.get(position);

            // A null entry in the list leaves the reused row showing its previous content.
            if(item != null)
            {
                ImageView imageViewItem = convertView.findViewById(R.id.imageview_image);

                // Set the name as the text
                TextView textViewName = convertView.findViewById(R.id.textview_name);
                String name = item.getName();
                textViewName.setText(name);
            }

            return convertView;
        }

        @Override
        public Filter getFilter()
        {
            return locationFilter;
        }

        private void setItems(List<Location> items)
        {
            super.clear();
            super.addAll(items);
        }

        private Location getLocation(String id)
        {
            return getLocation(id, null);
        }

        /**
         * Linear scan that returns the first location whose trimmed, lower-cased name equals the
         * given name (also trimmed and lower-cased) or whose id equals the given id. For example,
         * a box holding " abc " matches a location named "ABC". With two locations of the same
         * name, the earlier one wins. Null is returned when nothing matches, including for an
         * empty list.
         */
        private Location getLocation(String id, String name)
        {
            Location location;
            Iterator<Location> iterator = items.iterator();

            while (iterator.hasNext())
            {
                location = iterator.next();

                String currentId = location.getId();
                String currentName = location.getName();

                // Entries with a null id are skipped, so a match always carries an id.
                if (currentId != null)
                {
                    if ((name != null && currentName.toLowerCase().trim().equals(name.toLowerCase().trim())) || currentId.equals(id))
                        return location;
                }
            }

            return null;
        }
    }

    /**
     * Callbacks the host supplies. The fragment calls them for button and row taps, once at setup
     * with the inflated view, and for each address level whose text matched a known location,
     * passing that location's id.
     */
    public interface OnFragmentProfileActions
    {
        void onProfileFragmentPostInit(View view);

        void onProfileUpdatePressed();

        void onProfileChangePasswordPressed();

        void onCouponPressed();

        void onVoucherPressed();

        void onProfileCountryChanged(String idCountry);
        void onProfileProvinceChanged(String idProvince);
        void onProfileCityChanged(String idCity);
        void onProfileDistrictChanged(String idDistrict);
        void onProfileSubDistrictChanged(String idSubDistrict);

        void onProfileLogoutPressed();
    }
}

/*
 * Keeps process-wide ad settings in one lazily created instance: user targeting fields set by the
 * app, a session countdown that holds back ads, a country rule, and reward listeners kept in a
 * static list on VmaxAdView. The countdown lives in the vmax_startAfterCount preferences under
 * startAfterCount_start. setShowAdsSessionCount seeds it once, decrementStartCount lowers it and
 * loadStartAfterCount reads it back, and each of them updates showAds, which shouldShowAds
 * returns. setBlockCountries stores the country list and rule, then resolves the carrier's
 * country; the verdict is written to the vmax_Country preferences and later read by
 * isAdShownInCountry. Failures in the preference and telephony steps are caught and end in a fixed
 * fallback answer.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorvero.android.ads.util.CountryAttributes;
import com.dorvero.android.ads.util.CountryNames;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class VmaxSdk {
    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static VmaxSdk instance = null;
    private UserAge userAge;
    private Gender gender;
    /**
     * The two flags hold the text form of a Boolean, so a null Boolean passed to a setter is
     * stored as "null"; all three stay null until set.
     */
    private String userDidIAP = null, userDidIncent = null, loginId = null;
    private String userCity = "";
    private String userEmail = "";
    private int sessionCount = 0;
    /**
     * Starts true, so ads are allowed until a stored countdown says otherwise.
     */
    private boolean showAds = true;
    /**
     * Set to true by setBlockCountries and never reset in this class.
     */
    boolean countriesConfigured = false;
    private Vector<CountryNames> countries = null;
    private CountryAttributes countryAttributes = null;
    /**
     * countryDefault is the verdict used when the carrier country is not in the list,
     * adShownInCountry holds the last verdict, and countryUnknown is set when the device reports
     * no network operator.
     */
    private boolean countryDefault = false, adShownInCountry = false, countryUnknown = false;
    private String adShownKey = "isAdShownBasedOnCountry";
    /**
     * Package-private and not assigned in this class; applyCountryCode uses it when it is not
     * blank.
     */
    String countryCode = null;
    /**
     * Reassigned on every country read or write rather than opened once.
     */
    private SharedPreferences preferences;
    /**
     * Guards initWithRewardedInterstitial so that its setup runs once per instance.
     */
    private boolean initialized = false;



    private VmaxSdk() {
    }

    /**
     * Synchronized so that two threads calling this for the first time get the same instance.
     */
    public static synchronized VmaxSdk getInstance() {
        if (instance == null) {
            instance = new VmaxSdk();
        }
        return instance;
        
    }
    
    public static String getSDKVersion() {
    	return "A-AN-3.7.0";
    }

    /**
     * Reads the countdown without changing it. A stored value of 1 or more hides ads and 0 or less
     * shows them; if nothing is stored, showAds keeps its current value, and any exception turns
     * ads on.
     */
    void loadStartAfterCount(Context context) {
        try {
            SharedPreferences sharedPreferences;
            // Multi-process mode is used only from Honeycomb on. Older platforms get private mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	sharedPreferences = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            } else {
            	sharedPreferences = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);
            }
            if (sharedPreferences.contains("startAfterCount_start")) {
                // The sessionCount default only matters if the key vanished between the contains
                // check and this read.
                int sessionsLeft = sharedPreferences.getInt("startAfterCount_start", this.sessionCount);
                
                if (sessionsLeft >= 1) {
                    this.showAds = false;
                } else {
                    this.showAds = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showAds = true;
        }
    }

    boolean shouldShowAds() {
        return this.showAds;
    }

    /**
     * Lowers the stored countdown by one per call while it is at least 1. Seeded with 2, the first
     * call stores 1 and the second stores 0, and both keep ads hidden; the third call finds 0 and
     * turns ads on.
     */
    void decrementStartCount(Context context) {
        try {
            SharedPreferences sharedPreferences;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	sharedPreferences = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            } else {
            	sharedPreferences = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);
            }
            if (sharedPreferences.contains("startAfterCount_start")) {
                int count = sharedPreferences.getInt("startAfterCount_start", this.sessionCount);
                if (count >= 1) {
                	// commit writes synchronously, so the new count is saved before showAds
                	// changes.
                	sharedPreferences.edit().putInt("startAfterCount_start", (count - 1)).commit();
                    this.showAds = false;
                } else {
                    this.showAds = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showAds = true;
        }
    }

    /**
     * A non-blank countryCode goes through the country rule; a null or blank one, such as "  ",
     * stores countryDefault as the verdict instead.
     */
    void applyCountryCode(Context context) {
        try {
            if (this.countryCode != null && !this.countryCode.trim().equals("")) {
                applyCountryRule(context, this.countries, this.countryAttributes, this.countryDefault, this.countryCode);
            } else {
            	this.adShownInCountry = this.countryDefault;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
                } else {
                	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
                }
                this.preferences.edit().putBoolean(this.adShownKey, this.adShownInCountry).commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Derives the country from the network operator string, whose first three characters are the
     * mobile country code. When no operator is reported, the country is marked unknown and ads are
     * allowed and stored as allowed.
     */
    private void checkCarrierCountry(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            if ((networkOperator != null) && (networkOperator.length() > 0)) {
                // For an operator of "310260", the code passed on is "310".
                String mobileCountryCode = networkOperator.substring(0, 3).trim();
                applyCountryRule(context, this.countries, this.countryAttributes,
                        this.countryDefault, mobileCountryCode);
            } else {
                this.countryUnknown = true;
                this.adShownInCountry = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
                } else {
                	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
                }
                this.preferences.edit().putBoolean(this.adShownKey, this.adShownInCountry).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Scans every CountryNames entry for an int code equal to the carrier code. A match under
     * EXCLUDE stores false, a match under any other rule stores true, and no match stores def. For
     * example, with a list holding 404 and the rule EXCLUDE, "404" stores false, while "310"
     * stores def.
     */
    private void applyCountryRule(final Context context, Vector<CountryNames> countryList,
            CountryAttributes rule, boolean def, String carrierCountryCode) {
        try {
            Enumeration<CountryNames> enumOfCountries = countryList.elements();
            boolean contains = false;

            while (enumOfCountries.hasMoreElements()) {
                CountryNames countryNames = enumOfCountries.nextElement();
                int[] countryCodes = countryNames.getAllValues();
                // A null code never matches, so the verdict falls to def.
                if (carrierCountryCode != null) {
                    for (int i = 0; i < countryCodes.length; i++) {
                        // A non-numeric code makes parseInt throw here, and a null list throws at
                        // the top; both land in the catch block.
                        if (countryCodes[i] == Integer.parseInt(carrierCountryCode.trim())) {
                            contains = true;
                            break;
                        }
                    }
                    if (contains) {
                        break;
                    }
                }
            }
            if (contains) {
                // With a match and a null rule, this equals call throws and the verdict falls back
                // to def.
                if (rule.equals(CountryAttributes.EXCLUDE)) {
                    this.adShownInCountry = false;
                } else {
                    this.adShownInCountry = true;
                }
            } else {
                this.adShownInCountry = def;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
            } else {
            	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
            }
            this.preferences.edit().putBoolean(this.adShownKey, this.adShownInCountry).commit();
        } catch (Exception e) {
            // This path does not write the preference, so isAdShownInCountry keeps returning the
            // previously stored verdict, or true if none was stored.
            this.adShownInCountry = def;
        }
    }

    /**
     * Returns the stored verdict. It returns true when none has been written yet or when reading
     * fails, so ads are allowed by default.
     */
    boolean isAdShownInCountry(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
            } else {
            	this.preferences = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
            }
            if (this.preferences.contains(this.adShownKey)) {
                return this.preferences.getBoolean(this.adShownKey, this.adShownInCountry);
            }
            return true;
        } catch (Exception e) {
        }
        return true;
    }
    
    public boolean registerVmaxAdRewardListener(VmaxAdReward listener) {
        // The shared list is created on first registration, so unregister and notify must cope
        // with it being null.
        if (VmaxAdView.adRewardListeners == null) {
            VmaxAdView.adRewardListeners = new ArrayList<VmaxAdReward>();
        }

        boolean added = false;

        // Duplicates are judged with equals, so a listener object is held at most once and a
        // second register returns false.
        if (listener == null
                || VmaxAdView.adRewardListeners.contains(listener)) {
            // null listener and already present listener is not added
            added = false;
        } else {
            VmaxAdView.adRewardListeners.add(listener);
            added = true;
        }

        return added;
    }
    
    /**
     * Returns false if the list was never created or the listener is not in it; otherwise one
     * equal entry is removed.
     */
    public boolean unregisterVmaxAdRewardListener(VmaxAdReward listener) {
        boolean removed = false;
        if (VmaxAdView.adRewardListeners != null) {
            removed = VmaxAdView.adRewardListeners.remove(listener);
        }
        return removed;
    }
    
    /**
     * Calls each registered listener in registration order, on the calling thread, with the same
     * coin count.
     */
    public void notifyVmaxAdRewardListeners(long coins) {
        if (VmaxAdView.adRewardListeners == null) {
            return;
        }
        for (VmaxAdReward listener : VmaxAdView.adRewardListeners) {
            listener.onAdReward(coins);
        }
    }
    
    /**
     * Each constant carries a one-letter code that getGender returns.
     */
    public enum Gender {

        /**
         * Specifies users of gender type M
         */
        GENDER_MALE("M"),
        /**
         * Specifies users of gender type F
         */
        GENDER_FEMALE("F");
        private String gender;

        Gender(String gender) {
            this.gender = gender;
        }

        public String getGender() {
            return gender;
        }
    }
    
    public enum UserAge {

        /**
         * Specifies users under 18 to 24 years. Variable: AG1
         */
        AGE_18to24("AG1"),
        /**
         * Specifies users under 25 to 34 years. Variable: AG2
         */
        AGE_25to34("AG2"),
        /**
         * Specifies users under 35 to 44 years. Variable: AG3
         */
        AGE_35to44("AG3"),
        /**
         * Specifies users under 45 to 54 years. Variable: AG4
         */
        AGE_45to54("AG4"),
        /**
         * Specifies users under 55 to 64 years. Variable: AG5
         */
        AGE_55to64("AG5"),
        /**
         * Specifies users under above 65 years. Variable: AG6
         */
        AGE_ABOVE65("AG6");
        private String age;

        UserAge(String age) {
            this.age = age;
        }

        public String getAge() {
            return age;

        }
    }
    
    /**
     * Only the first call on the shared instance stores the ad spot id and starts the rewarded
     * interstitial; later calls, even with a different id, only log a message.
     */
    public void initWithRewardedInterstitial(Context ctx, String adSid) {
        if (!initialized) {
            initialized = true;
            VmaxAdView.rewardedAdSpotId = adSid;
            VmaxAdView.initRewardedInterstitial(ctx, adSid);
        } else {
        	Log.d("vmax", "VMAX SDK already initialized");
        }
    }
    
    /**
     * Set a boolean value if User did IAP before. Accepted values are true or
     * false.
     */
    public void setUserDidIAP(Boolean didIAP) {
        try {
            // String.valueOf stores "true" or "false", or "null" for a null argument.
            this.userDidIAP = String.valueOf(didIAP);
        } catch (Exception exception) {
        }
    }

    /**
     * Set a boolean value if User did incent before. Accepted values are true
     * or false.
     */
    public void setUserDidIncent(Boolean didIncent) {
        try {
        	this.userDidIncent = String.valueOf(didIncent);
        } catch (Exception exception) {
        }
    }

    /**
     * Stores whether ads are blocked.
     * 
     * @param blockBrandAd
     *            (boolean)
     * @param context
     *            Android application/activity context
     */
    public void setBlockAd(boolean blockBrandAd, Context context) {

        // Writes the flag to the vmax_BlockAd preferences under blockAdKey; this class never reads
        // it back.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                context.getSharedPreferences("vmax_BlockAd", Context.MODE_MULTI_PROCESS).edit()
                        .putBoolean("blockAdKey", blockBrandAd).commit();

            } else {

                context.getSharedPreferences("vmax_BlockAd", Context.MODE_PRIVATE).edit()
                        .putBoolean("blockAdKey", blockBrandAd).commit();

            }
        } catch (Exception e) {

        }
    }

    /**
     * Set loginId of user.
     * 
     * @param loginId
     *            (String)
     */
    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Set User Age. Use the Enum UserAge to specify the age ranges.
     * 
     * @param age
     *            age range of the user
     */
    public void setUserAge(UserAge age) {
        this.userAge = age;
    }

    /**
     * Set User gender. User should specify the gender by using Enum Gender
     * passed in setter method.
     */
    public void setUserGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * Set User email. User should specify the emailId.
     * 
     * @param email
     *            email address of the user
     */
    public void setUserEmail(String email) {
        // Stores whatever Utility.emailValidation returns for the input, not necessarily the raw
        // string.
        this.userEmail = Utility.emailValidation(email);
    }

    /**
     * Set User city/location.
     * 
     * @param city
     *            (user geo-location)
     */
    public void setUserCity(String city) {
        this.userCity = city;
    }

    public UserAge getUserAge() {
        return this.userAge;
    }

    public String getLoginId() {
        return this.loginId;
    }

    public String getUserCity() {
        return this.userCity;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public String getUserDidIncent() {
        return this.userDidIncent;
    }

    public String getUserDidIAP() {
        return this.userDidIAP;
    }

    public Gender getUserGender() {
        return this.gender;
    }

    /**
     * Set the no of sessions after which users starts seeing Ads.
     * 
     * @param count
     *            (no of session)
     */
    public void setShowAdsSessionCount(int count, Context context) {

        // Seeds the stored countdown only when none exists yet. Later calls update sessionCount
        // but leave the stored value alone. A first call with 3 stores 3 and hides ads, while a
        // first call with 0 stores 0 and shows them; unlike the other countdown methods, an
        // exception here hides ads.
        try {
            this.sessionCount = count;
            SharedPreferences sharedPreferences;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	sharedPreferences = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
            } else {
            	sharedPreferences = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);
            }
            if (!sharedPreferences.contains("startAfterCount_start")) {
            	sharedPreferences.edit().putInt("startAfterCount_start", this.sessionCount).commit();
                // Reads back the value just committed, which equals sessionCount.
                int sessionsLeft = sharedPreferences.getInt("startAfterCount_start", 0);
                if (sessionsLeft > 0) {
                    this.showAds = false;
                } else {
                    this.showAds = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showAds = false;
        }
    }

    /**
     * Set your custom country list. Whether ads are shown in the carrier's
     * country depends on the rule specified, i.e. exclude or include.
     */
    public void setBlockCountries(Context context, Vector<CountryNames> countries,
            CountryAttributes rule, boolean showDefault) {
        // The fields are set before checkCarrierCountry runs because applyCountryRule reads them.
        // The vector is kept by reference, so later changes to it by the caller affect later
        // applyCountryCode calls.
        this.countriesConfigured = true;
        this.countries = countries;
        this.countryAttributes = rule;
        this.countryDefault = showDefault;
        checkCarrierCountry(context);
    }
}

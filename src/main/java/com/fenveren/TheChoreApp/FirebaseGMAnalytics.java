/*
 * Collects Firebase Analytics event parameters in numbered Android Bundles until they are
 * submitted. A caller starts a bundle and gets back an integer id, adds parameters to it either by
 * numeric code or by free name, then submits it under an event. After submission the bundle is
 * dropped from the map. A numeric parameter code is turned into a Firebase parameter name, and
 * that name into a value type, which decides how the string value is stored. A bad bundle id or
 * parameter code is written to the log rather than thrown, but a failure to parse a value is not
 * caught.
 */
package com.fenveren.TheChoreApp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

public class FirebaseGMAnalytics extends ExtensionBase {
    //paramater defines
    @SuppressWarnings("FieldCanBeLocal") static final int EVENT_OTHER_SOCIAL = 70;
    //error codes
    @SuppressWarnings("FieldCanBeLocal")private static final int FIREBASE_ANALYTICS_ERROR_INVALID_BUNDLE_ID = 0;
    /**
     * These codes select the suffix FirebaseAnalyticsError appends, and their numbers appear in
     * the logged text.
     */
    @SuppressWarnings("FieldCanBeLocal")private static final int FIREBASE_ANALYTICS_ERROR_INVALID_PARAM = 1;
    //paramater value types
    @SuppressWarnings("FieldCanBeLocal")private static final int FIREBASE_ANALYTICS_PARAM_TYPE_STRING = 0;
    @SuppressWarnings("FieldCanBeLocal")private static final int FIREBASE_ANALYTICS_PARAM_TYPE_LONG = 1;
    @SuppressWarnings("FieldCanBeLocal")private static final int FIREBASE_ANALYTICS_PARAM_TYPE_DOUBLE = 2;
    /**
     * Marks a parameter name outside the typed lists. The add method tests for it so it can skip
     * its success log.
     */
    @SuppressWarnings("FieldCanBeLocal")private static final int FIREBASE_ANALYTICS_PARAM_TYPE_INVALID = -1;

    //objects
    private int mFirebaseAnalyticsCurrentBundle = 0;
    /**
     * Holds the open bundles by id. BundleStart adds an entry and only a successful submit removes
     * one, so a bundle that is never submitted stays here for the helper's lifetime. Ids come from
     * the counter above, which only grows, so a removed id is never reused.
     */
    private HashMap<Integer, Bundle> mEventLogBundleMap;
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseGMAnalytics(Activity activity)
    {
        // The activity is used only here; the helper keeps no reference to it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mEventLogBundleMap = new HashMap<>();
        Log.i("yoyo", "FirebaseGMAnalytics init");
    }

    //Analytics things
    public void FirebaseAnalyticsSubmitCustomEvent(String eventName){
        // Logs the event with no parameters, so no bundle is needed or consumed.
        mFirebaseAnalytics.logEvent(eventName, null);
        FirebaseAnalyticsDebugLog("Submit event " + eventName);
    }

    public void FirebaseAnalyticsCollectionEnabled(double toggle)
    {
        // Any positive value enables collection. Zero, negative values and NaN (for which the
        // comparison is false) disable it; for example, 0.5 enables and -1 disables.
        if(toggle > 0)
        {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            FirebaseAnalyticsDebugLog("AnalyticsCollectionEnabled");
        }else
        {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            FirebaseAnalyticsDebugLog("AnalyticsCollectionDisabled");
        }
    }

    public void FirebaseAnalyticsSetUserProperty(String name, String value)
    {
        mFirebaseAnalytics.setUserProperty(name, value);
        FirebaseAnalyticsDebugLog("Set userProperty " + name + " to " + value);
    }

    public double FirebaseAnalyticsBundleStart()
    {
        // Stores the bundle under the current counter value before incrementing, so the returned
        // id is the key just used. Example: on the first call the bundle goes under 0, 0 is
        // returned and the counter becomes 1; the next call uses 1.
        mEventLogBundleMap.put(mFirebaseAnalyticsCurrentBundle, new Bundle());
        double currentID = mFirebaseAnalyticsCurrentBundle;
        FirebaseAnalyticsDebugLog("Start Bundle " + mFirebaseAnalyticsCurrentBundle);
        mFirebaseAnalyticsCurrentBundle++;
        return currentID;
    }

    public void FirebaseAnalyticsBundleAddParam(double bundle, double paramid, String paramval)
    {
        // Truncates the id, so 2.7 looks up bundle 2.
        int b = (int)bundle;
        if(mEventLogBundleMap.containsKey(b)) {
            // The type switch matches the Firebase parameter name, not the numeric code. Example:
            // code 26 gives the level parameter, which is typed as a long, so paramval "5" is
            // stored as 5L.
            String p = FirebaseAnalyticsGetParamStringFromDouble(paramid);
            int t = FirebaseAnalyticsGetParamValType(p);
            Bundle currentBundle = mEventLogBundleMap.get(b);
            switch (t) {
                case FIREBASE_ANALYTICS_PARAM_TYPE_STRING:
                    currentBundle.putString(p, paramval);
                    break;
                case FIREBASE_ANALYTICS_PARAM_TYPE_LONG:
                    // Long.valueOf accepts only an integer string. "5" is stored, while "5.0" or
                    // an empty string throws NumberFormatException, which this method does not
                    // catch.
                    currentBundle.putLong(p, Long.valueOf(paramval));
                    break;
                // Scanner parses with a fixed US locale, so "1.5" is read the same under a locale
                // that uses a comma decimal separator; a missing or non-numeric value throws
                // instead of reaching the error path.
                case FIREBASE_ANALYTICS_PARAM_TYPE_DOUBLE:
                    Scanner fixedDecimalScanner = new Scanner(paramval).useLocale(Locale.US);
                    currentBundle.putDouble(p, fixedDecimalScanner.nextDouble());
                    break;
                default:
                    FirebaseAnalyticsError("Cannot add param", FIREBASE_ANALYTICS_ERROR_INVALID_PARAM);
                    break;
            }
            // The success log is skipped only when the default branch already logged an error.
            if(t != FIREBASE_ANALYTICS_PARAM_TYPE_INVALID) {
                FirebaseAnalyticsDebugLog("Added param " + p + " with value " + paramval + " to bundle " + b);
            }
        }else
        {
            FirebaseAnalyticsError("Cannot add param", FIREBASE_ANALYTICS_ERROR_INVALID_BUNDLE_ID);
        }
    }

    public void FirebaseAnalyticsBundleAddParamCustomString(double bundle, String paramName, String paramval)
    {
        int b = (int)bundle;
        if(mEventLogBundleMap.containsKey(b)) {
            Bundle currentBundle = mEventLogBundleMap.get(b);
            // Custom names get no type check. Putting a name that is already in the bundle
            // replaces its earlier value.
            currentBundle.putString(paramName, paramval);
            FirebaseAnalyticsDebugLog("Added param " + paramName + " with value " + paramval + " to bundle " + b);
        }else
        {
            FirebaseAnalyticsError("Cannot add custom param", FIREBASE_ANALYTICS_ERROR_INVALID_BUNDLE_ID);
        }
    }

    public void FirebaseAnalyticsBundleAddParamCustomDouble(double bundle, String paramName, double paramval)
    {
        int b = (int)bundle;
        if(mEventLogBundleMap.containsKey(b)) {
            Bundle currentBundle = mEventLogBundleMap.get(b);
            // Stored as the double it arrives as, with no string parsing, unlike the typed path
            // above.
            currentBundle.putDouble(paramName, paramval);
            FirebaseAnalyticsDebugLog("Added param " + paramName + " with value " + paramval + " to bundle " + b);
        }else
        {
            FirebaseAnalyticsError("Cannot add custom param", FIREBASE_ANALYTICS_ERROR_INVALID_BUNDLE_ID);
        }
    }

    public void FirebaseAnalyticsBundleSubmit(double bundle, double eventId)
    {
        // An unmapped code, such as 11, 12, a negative number or anything above 30, yields the
        // name INVALID_EVENT, and the bundle is still submitted under that name.
        String e = FirebaseAnalyticsGetEventStringFromDouble(eventId);
        FirebaseAnalyticsBundleSubmitCustomEvent(bundle, e);
    }

    public void FirebaseAnalyticsBundleSubmitCustomEvent(double bundle, String eventName)
    {
        int b = (int)bundle;
        if(mEventLogBundleMap.containsKey(b)) {
            Bundle currentBundle = mEventLogBundleMap.get(b);
            // Logs the event before removing the bundle. After removal the same id fails the
            // containsKey check, so each bundle can be submitted only once.
            mFirebaseAnalytics.logEvent(eventName, currentBundle);
            mEventLogBundleMap.remove(b);

            FirebaseAnalyticsDebugLog("Submit event " + eventName + " with bundle " + b);
        }else
        {
            FirebaseAnalyticsError("Cannot submit event", FIREBASE_ANALYTICS_ERROR_INVALID_BUNDLE_ID);
        }
    }

    private void FirebaseAnalyticsDebugLog(String m)
    {
        // Error messages also pass through here, so every message sent through this method carries
        // the same tag and prefix.
        Log.i("yoyo", "FIREBASE ANALYICS -- " + m);
    }

    private void FirebaseAnalyticsError(String m, int errorType)
    {
        // Example: errorType 0 with "Cannot submit event" gives "ERROR(0) Cannot submit
        // event,invalid bundle id". An errorType matching neither case keeps only this prefix.
        String errorDescription = "ERROR(" + errorType + ") " + m + ",";
        switch(errorType)
        {
            case FIREBASE_ANALYTICS_ERROR_INVALID_BUNDLE_ID:
                errorDescription = errorDescription + "invalid bundle id";
                break;
            case FIREBASE_ANALYTICS_ERROR_INVALID_PARAM:
                errorDescription = errorDescription + "given param type is not supported";
                break;
        }
        FirebaseAnalyticsDebugLog(errorDescription);
    }

    private int FirebaseAnalyticsGetParamValType(String paramName)
    {
        // Its only caller passes the name produced by FirebaseAnalyticsGetParamStringFromDouble.
        // Any name not listed here, including INVALID_PARAM, returns the invalid type.
        switch (paramName)
        {
            case "achievement_id":
            case "group_id":
            case "transaction_id":
            case "character":
            case "virtual_currency_name":
            case "coupon":
            case "location":
            case "search_term":
            case "content_type":
                return FIREBASE_ANALYTICS_PARAM_TYPE_STRING;

            case "level":
            case "score":
            case "quantity":
                return FIREBASE_ANALYTICS_PARAM_TYPE_LONG;

            case "tax":
            case "price":
            case "value":
                return FIREBASE_ANALYTICS_PARAM_TYPE_DOUBLE;

            default:
                return FIREBASE_ANALYTICS_PARAM_TYPE_INVALID;
        }
    }

    private String FirebaseAnalyticsGetEventStringFromDouble(double eventNum)
    {
        // Truncates before matching, so 3.9 selects APP_OPEN and -0.5 becomes 0, selecting
        // ADD_PAYMENT_INFO.
        int e = (int)eventNum;
        switch (e)
        {
            case 0:
                return FirebaseAnalytics.Event.ADD_PAYMENT_INFO;
            case 1:
                return FirebaseAnalytics.Event.ADD_TO_CART;
            case 2:
                return FirebaseAnalytics.Event.ADD_TO_WISHLIST;
            case 3:
                return FirebaseAnalytics.Event.APP_OPEN;
            case 4:
                return FirebaseAnalytics.Event.BEGIN_CHECKOUT;
            case 5:
                return FirebaseAnalytics.Event.CAMPAIGN_DETAILS;
            case 6:
                return FirebaseAnalytics.Event.CHECKOUT_PROGRESS;
            case 7:
                return FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY;
            case 8:
                return FirebaseAnalytics.Event.ECOMMERCE_PURCHASE;
            case 9:
                return FirebaseAnalytics.Event.GENERATE_LEAD;
            case 10:
                return FirebaseAnalytics.Event.JOIN_GROUP;
            case 13:
                return FirebaseAnalytics.Event.LEVEL_UP;
            case 14:
                return FirebaseAnalytics.Event.LOGIN;
            case 15:
                return FirebaseAnalytics.Event.POST_SCORE;
            case 16:
                return FirebaseAnalytics.Event.PRESENT_OFFER;
            case 17:
                return FirebaseAnalytics.Event.PURCHASE_REFUND;
            case 18:
                return FirebaseAnalytics.Event.REMOVE_FROM_CART;
            case 19:
                return FirebaseAnalytics.Event.SEARCH;
            case 20:
                return FirebaseAnalytics.Event.SELECT_CONTENT;
            case 21:
                return FirebaseAnalytics.Event.SET_CHECKOUT_OPTION;
            case 22:
                return FirebaseAnalytics.Event.SHARE;
            case 23:
                return FirebaseAnalytics.Event.SIGN_UP;
            case 24:
                return FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY;
            case 25:
                return FirebaseAnalytics.Event.TUTORIAL_BEGIN;
            case 26:
                return FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
            case 27:
                return FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT;
            case 28:
                return FirebaseAnalytics.Event.VIEW_ITEM;
            case 29:
                return FirebaseAnalytics.Event.VIEW_ITEM_LIST;
            case 30:
                return FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS;
            default:
                return "INVALID_EVENT";
        }
    }

    private String FirebaseAnalyticsGetParamStringFromDouble(double paramNum)
    {
        // Truncates like the event lookup, so 35.2 selects PRICE. Only the fifteen listed codes
        // produce a parameter name.
        int p = (int)paramNum;
        switch (p)
        {
            case 0:
                return FirebaseAnalytics.Param.ACHIEVEMENT_ID;
            case 4:
                return FirebaseAnalytics.Param.CHARACTER;
            case 8:
                return FirebaseAnalytics.Param.CONTENT_TYPE;
            case 9:
                return FirebaseAnalytics.Param.COUPON;
            case 17:
                return FirebaseAnalytics.Param.GROUP_ID;
            case 26:
                return FirebaseAnalytics.Param.LEVEL;
            case 28:
                return FirebaseAnalytics.Param.LOCATION;
            case 35:
                return FirebaseAnalytics.Param.PRICE;
            case 36:
                return FirebaseAnalytics.Param.QUANTITY;
            case 37:
                return FirebaseAnalytics.Param.SCORE;
            case 40:
                return FirebaseAnalytics.Param.SEARCH_TERM;
            case 44:
                return FirebaseAnalytics.Param.TAX;
            case 46:
                return FirebaseAnalytics.Param.TRANSACTION_ID;
            case 48:
                return FirebaseAnalytics.Param.VALUE;
            case 49:
                return FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME;
            default:
                // Any unlisted code, including the gaps in the numbering, has no type, so the
                // INVALID branch rejects it.
                return "INVALID_PARAM";
        }
    }
}

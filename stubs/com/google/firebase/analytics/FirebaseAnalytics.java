// Replacement for Firebase Analytics, whose AARs cannot run in a Maven build and whose server
// can't be had here. It keeps the collection switch and the user properties, and records each
// event it collects as one log line (tag "FA"): the name, its parameters and the user properties,
// the last two as JSON.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private final Map<String, String> userProperties = new TreeMap<>();

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
        // The real library keeps this setting across app sessions; here it lives only in memory
        // for the process.
        collectionEnabled = enabled;
    }

    public void setUserProperty(String name, String value)
    {
        // The real library removes a property when its value is null and enforces limits on name
        // and value length. This map stores whatever it is given.
        userProperties.put(name, value);
    }

    public void logEvent(String name, Bundle params)
    {
        if (!collectionEnabled) return;
        Map<String, Object> values = new TreeMap<>();
        if (params != null)
        {
            for (String key : params.keySet()) values.put(key, params.get(key));
        }
        Gson gson = new Gson();
        // The real library checks event names and parameter counts before logging; here any name
        // and any number of parameters are logged as is.
        Log.i("FA", "Logging event: " + name + " params " + gson.toJson(values)
                + " user properties " + gson.toJson(userProperties));
    }

    public static class Event
    {
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
        public static final String APP_OPEN = "app_open";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String CAMPAIGN_DETAILS = "campaign_details";
        public static final String CHECKOUT_PROGRESS = "checkout_progress";
        public static final String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String GENERATE_LEAD = "generate_lead";
        public static final String JOIN_GROUP = "join_group";
        public static final String LEVEL_UP = "level_up";
        public static final String LOGIN = "login";
        public static final String POST_SCORE = "post_score";
        public static final String PRESENT_OFFER = "present_offer";
        public static final String PURCHASE_REFUND = "purchase_refund";
        public static final String REMOVE_FROM_CART = "remove_from_cart";
        public static final String SEARCH = "search";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SET_CHECKOUT_OPTION = "set_checkout_option";
        public static final String SHARE = "share";
        public static final String SIGN_UP = "sign_up";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
        public static final String VIEW_ITEM = "view_item";
        public static final String VIEW_ITEM_LIST = "view_item_list";
        public static final String VIEW_SEARCH_RESULTS = "view_search_results";
    }

    public static class Param
    {
        public static final String ACHIEVEMENT_ID = "achievement_id";
        public static final String CHARACTER = "character";
        public static final String CONTENT_TYPE = "content_type";
        public static final String COUPON = "coupon";
        public static final String GROUP_ID = "group_id";
        public static final String LEVEL = "level";
        public static final String LOCATION = "location";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String SCORE = "score";
        public static final String SEARCH_TERM = "search_term";
        public static final String TAX = "tax";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }
}

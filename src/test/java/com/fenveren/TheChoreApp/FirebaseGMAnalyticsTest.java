/*
 * Drives FirebaseGM's analytics calls the way a game would. Each test then reads what the
 * FirebaseAnalytics replacement logged under tag "FA", where each line holds the event name, its
 * parameters and the user properties. The events cover custom events, the collection switch, user
 * properties, and bundles that are built step by step and sent once. The last test checks which
 * inputs are dropped, converted or refused.
 */
package com.fenveren.TheChoreApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirebaseGMAnalyticsTest extends RunnerTestBase
{
    /** The events Firebase Analytics recorded, each as "name params {...} user properties {...}". */
    private static List<String> logged()
    {
        List<String> events = new ArrayList<>();
        // Drops the prefix that the analytics replacement adds, so each entry starts with the
        // event name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) events.add(item.msg.replace("Logging event: ", ""));
        return events;
    }

    private static String last()
    {
        List<String> events = logged();
        // Throws IndexOutOfBoundsException when nothing has been logged, so a test that expects an
        // event fails there.
        return events.get(events.size() - 1);
    }

    @Test
    public void submitsACustomEvent()
    {
        extension.FirebaseAnalyticsSubmitCustomEvent("chore_done");
        // With no bundle the params are "{}". The user-properties part follows, which is why only
        // the start is compared.
        assertTrue(last(), last().startsWith("chore_done params {}"));
    }

    @Test
    public void dropsEventsWhileCollectionIsOff()
    {
        extension.FirebaseAnalyticsCollectionEnabled(0);
        extension.FirebaseAnalyticsSubmitCustomEvent("hidden");
        // The call made while collection is off logs nothing, so the single line counted
        // afterwards is "shown".
        assertEquals(0, logged().size());
        extension.FirebaseAnalyticsCollectionEnabled(1);
        extension.FirebaseAnalyticsSubmitCustomEvent("shown");
        assertEquals(1, logged().size());
    }

    @Test
    public void sendsUserPropertiesWithLaterEvents()
    {
        extension.FirebaseAnalyticsSetUserProperty("house", "blue");
        extension.FirebaseAnalyticsSubmitCustomEvent("chore_done");
        // A property set once is attached to every later event.
        assertTrue(last(), last().contains("user properties {\"house\":\"blue\"}"));
    }

    @Test
    public void buildsAnEventStepByStep()
    {
        double bundle = extension.FirebaseAnalyticsBundleCreate();
        extension.FirebaseAnalyticsBundleAddParam(bundle, 26, "3");
        extension.FirebaseAnalyticsBundleAddParam(bundle, 4, "Ann");
        extension.FirebaseAnalyticsBundleAddParam(bundle, 35, "2.5");
        extension.FirebaseAnalyticsBundleAddParamCustomString(bundle, "room", "kitchen");
        extension.FirebaseAnalyticsBundleAddParamCustomDouble(bundle, "minutes", 12.5);
        extension.FirebaseAnalyticsBundleSubmit(bundle, 13);
        // Keys come out alphabetically because the replacement sorts them. The numeric strings "3"
        // and "2.5" arrive as numbers, while "Ann" stays a string. Per the expected line, ids 26,
        // 4 and 35 give level, character and price, and event 13 gives level_up.
        assertTrue(last(), last().startsWith(
                "level_up params {\"character\":\"Ann\",\"level\":3,\"minutes\":12.5,\"price\":2.5,\"room\":\"kitchen\"}"));

        double custom = extension.FirebaseAnalyticsBundleCreate();
        extension.FirebaseAnalyticsBundleAddParamCustomString(custom, "room", "hall");
        // The event name is passed as a string here instead of an id.
        extension.FirebaseAnalyticsBundleSubmitCustomEvent(custom, "tidy");
        assertTrue(last(), last().startsWith("tidy params {\"room\":\"hall\"}"));
    }

    @Test
    public void paramRulesForUnknownIdsCommaLocalesAndSubmittedBundles()
    {
        double bundle = extension.FirebaseAnalyticsBundleCreate();
        // The unknown id 99 never appears in the output, so the parameter is dropped.
        extension.FirebaseAnalyticsBundleAddParam(bundle, 99, "4");
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator, yet "1.5" still arrives as 1.5.
        // The finally block restores the locale so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            extension.FirebaseAnalyticsBundleAddParam(bundle, 44, "1.5");
        }
        finally
        {
            Locale.setDefault(locale);
        }
        extension.FirebaseAnalyticsBundleSubmit(bundle, 11);
        assertTrue(last(), last().startsWith("INVALID_EVENT params {\"tax\":1.5}"));

        // The bundle was already submitted, so both of these calls are refused. The log count
        // stays at 1 and two ERROR(0) lines appear, the second one from the submit.
        extension.FirebaseAnalyticsBundleAddParamCustomString(bundle, "room", "hall");
        extension.FirebaseAnalyticsBundleSubmit(bundle, 13);
        assertEquals(1, logged().size());
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("yoyo"))
        {
            if (item.msg.contains("ERROR(0)")) errors.add(item.msg);
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(1), errors.get(1).endsWith("Cannot submit event,invalid bundle id"));
    }
}

package com.fenveren.TheChoreApp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the game runner: starts RunnerActivity, creates FirebaseGM as the runner does, and reads
 * the async events that the runner stand-in logs for the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunnerTestBase
{
    protected FirebaseGM extension;

    @Before
    public void startRunner()
    {
        // Set up first so the runner's activity and handler exist before the extension is created.
        Robolectric.buildActivity(RunnerActivity.class).setup();
        extension = new FirebaseGM();
    }

    /** Lets the main thread run what was posted to it. */
    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every async event the game has received so far, oldest first, each as its ds_map. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> events(String event)
    {
        // Idles first so events posted to the main thread are logged before they are read.
        idle();
        List<Map<String, Object>> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("yoyo"))
        {
            // Event lines are "async event 70 " followed by JSON; 15 is that prefix's length.
            if (!item.msg.startsWith("async event 70 ")) continue;
            // Gson reads every number as a Double.
            Map<String, Object> map = new Gson().fromJson(item.msg.substring(15), Map.class);
            if (event.equals(map.get("event"))) events.add(map);
        }
        return events;
    }

    /** The latest event of this kind with this id. */
    protected static Map<String, Object> event(String event, double id)
    {
        Map<String, Object> found = null;
        for (Map<String, Object> map : events(event))
        {
            // Later matches overwrite earlier ones, so the latest wins; the result is null when
            // none matches.
            if (((Number) map.get("id")).doubleValue() == id) found = map;
        }
        return found;
    }
}

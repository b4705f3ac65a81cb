// Stand-in for the game runner's native bridge: the runner is the host program that loads this
// extension and is not rebuilt here. It keeps each ds_map until it is handed to the game as an
// async event, which shows up as one log line (tag "yoyo"): the event type, then the map as JSON.
package com.yoyogames.runner;

import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RunnerJNILib
{
    private static final Map<Integer, Map<String, Object>> maps = new HashMap<>();
    private static int nextMap = 0;

    public static synchronized int dsMapCreate()
    {
        maps.put(nextMap, new LinkedHashMap<String, Object>());
        return nextMap++;
    }

    public static synchronized void dsMapAddString(int map, String key, String value)
    {
        maps.get(map).put(key, value);
    }

    public static synchronized void dsMapAddInt(int map, String key, int value)
    {
        maps.get(map).put(key, value);
    }

    public static synchronized void CreateAsynEventWithDSMap(int map, int eventType)
    {
        Log.i("yoyo", "async event " + eventType + " " + new Gson().toJson(maps.remove(map)));
    }
}

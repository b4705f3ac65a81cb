// Stand-in for the game runner's activity: the runner is the host program that loads this
// extension and is not rebuilt here. It only publishes itself and a main-thread handler.
package com.fenveren.TheChoreApp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class RunnerActivity extends Activity
{
    public static Activity CurrentActivity;
    public static Handler ViewHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        ViewHandler = new Handler(Looper.getMainLooper());
    }
}

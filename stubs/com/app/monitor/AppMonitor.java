// Stand-in for the app monitoring library's AppMonitor (com.app.monitor): install only records
// that it ran and logs; nothing is monitored or sent.
package com.app.monitor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppMonitor {
    private static boolean installed;

    public static boolean isInTestHarness(Context context) {
        return ActivityManager.isRunningInTestHarness();
    }

    public static synchronized void install(Application application) {
        if (installed) {
            return;
        }
        installed = true;
        Log.i("AppMonitor", "installed for " + application.getPackageName());
    }
}

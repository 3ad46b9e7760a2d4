// Stand-in for the AppTracker ad SDK: sessions and modules do nothing, so no ad is ever shown.
package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;

public class AppTracker {

    public static void setModuleListener(AppModuleListener listener) {
    }

    public static void startSession(Context context, String apiKey) {
    }

    public static void destroyModule() {
    }

    public static void loadModuleToCache(Context context, String placement) {
    }

    public static void loadModule(Context context, String placement) {
    }
}

// Stand-in for the AppTracker ad SDK's module listener: the callbacks the app implements.
package com.apptracker.android.listener;

public interface AppModuleListener {
    void onModuleLoaded(String placement);

    void onModuleFailed(String placement, String error, boolean isCache);

    void onModuleClosed(String placement, boolean reward);

    void onModuleClicked(String placement);

    void onModuleCached(String placement);
}

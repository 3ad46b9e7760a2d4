/*
 * Wraps the app's default shared preferences as string reads and writes; instances built from
 * different Contexts see the same stored values.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class AlphConstantsClass {
    private Context mContext;

    public AlphConstantsClass(Context context) {
        this.mContext = context;
    }

    public String read(String key, String valueDefault) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getString(key,valueDefault);
    }

    public void save(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        editor.putString(key, value);
        // commit writes synchronously, so a flag saved just before starting or stopping the
        // service is already stored when other code reads it.
        editor.commit();

    }
}

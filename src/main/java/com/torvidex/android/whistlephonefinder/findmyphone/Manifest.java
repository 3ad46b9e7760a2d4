/*
 * Declares the flashlight permission name as a constant string.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

public final class Manifest {
    public static final class permission {
    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }

}

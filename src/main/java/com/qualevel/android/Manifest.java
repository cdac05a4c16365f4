/*
 * Holds the app's MAPS_RECEIVE permission name as a string constant.
 */
package com.qualevel.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.qualevel.android.permission.MAPS_RECEIVE";
    }
}

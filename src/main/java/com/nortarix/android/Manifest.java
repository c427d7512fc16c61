/*
 * Declares the app's custom permission string for receiving push messages.
 */
package com.nortarix.android;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.nortarix.android.permission.MIPUSH_RECEIVE";
    }
}

/*
 * Defines the intent actions that select single or multiple picking in the gallery screen.
 */
package com.nortarix.android.thirdlib.luminous.pick;

public class ImagePickAction {

    public static final String ACTION_PICK = "com.nortarix.android.luminous.ACTION_PICK";
    public static final String ACTION_MULTIPLE_PICK = "com.nortarix.android.luminous.ACTION_MULTIPLE_PICK";
}

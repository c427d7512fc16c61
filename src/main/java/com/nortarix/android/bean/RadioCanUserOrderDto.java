/*
 * Whether the user may place a radio order, with message and hint texts.
 */
package com.nortarix.android.bean;

public class RadioCanUserOrderDto extends BaseDto{

    public boolean allowed;

    public String message;

    public String hint;

}

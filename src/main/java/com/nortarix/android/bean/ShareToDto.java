/*
 * Pairs a target string with an int drawable; both are set only by parsing.
 */
package com.nortarix.android.bean;

public class ShareToDto extends BaseDto {

    private static final long serialVersionUID = 378890086618821674L;

    private String target;
    private int drawable;

    public String getTarget() {
        return target;
    }

    public int getDrawable() {
        return drawable;
    }
}

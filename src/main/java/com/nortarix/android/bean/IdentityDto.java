/*
 * Holds an identity title with its background_color and color strings.
 */
package com.nortarix.android.bean;

public class IdentityDto extends BaseDto {

    private static final long serialVersionUID = -3619940329354978708L;
    public String title;
    public String background_color;
    public String color;
}

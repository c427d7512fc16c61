/*
 * Holds a single ip address as a String and nothing else.
 */
package com.nortarix.android.bean;

public class IPAddressDto extends BaseDto {

    private static final long serialVersionUID = -412233192032290540L;

    public String ip;
}

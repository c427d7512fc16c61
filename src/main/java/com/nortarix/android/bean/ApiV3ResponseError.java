/*
 * Error body of an API response: a numeric code, message text and error name.
 */
package com.nortarix.android.bean;

public class ApiV3ResponseError extends BaseDto {

    private static final long serialVersionUID = -216110454263170064L;

    public int code;
    public String message;
    public String name;
}

/*
 * Share parameters: url, thumb, datu, type and a long uid.
 */
package com.nortarix.android.bean;

public class WebJsDoShareDto extends BaseDto {

    public String url;

    public String thumb;

    public String datu;

    public String type;

    public long uid;
}

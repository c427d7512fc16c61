/*
 * Basic sense reference: a string id, a string creation time and a punch id.
 */
package com.nortarix.android.bean;

public class SenseCommonDto extends BaseDto {

    private static final long serialVersionUID = 6782212341548837026L;

    public String id;

    public String created_at;

    public long punch_id;

}

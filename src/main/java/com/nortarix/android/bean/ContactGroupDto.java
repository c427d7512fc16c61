/*
 * Plain holder for a contact group: a numeric id, name, intro, avatar and an int model.
 */
package com.nortarix.android.bean;

public class ContactGroupDto extends BaseDto {

    private static final long serialVersionUID = -3324391140407222678L;
    public long id;
    public String name;
    public String intro;
    public String avatar;
    public int model;
}

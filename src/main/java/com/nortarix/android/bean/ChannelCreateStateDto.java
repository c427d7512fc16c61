/*
 * Reports whether creating a channel is allowed, as an integer flag, together with a hint text;
 * both fields are private and reached through plain getters and setters.
 */
package com.nortarix.android.bean;

public class ChannelCreateStateDto extends BaseDto {

    private static final long serialVersionUID = -6269862257316707256L;
    private int create_enable;
    private String hint;

    public int getCreate_enable() {
        return create_enable;
    }

    public void setCreate_enable(int create_enable) {
        this.create_enable = create_enable;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

}

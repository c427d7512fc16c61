/*
 * Carries a single mid string, read through its only getter.
 */
package com.nortarix.android.bean;

public class RecommendChannelResultDto extends BaseDto {

    private static final long serialVersionUID = 4053534150356888952L;

    private String mid;

    public String getMid() {
        return mid;
    }
}

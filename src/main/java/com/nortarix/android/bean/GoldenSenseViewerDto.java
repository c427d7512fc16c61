/*
 * Holds a list of UserInfo records directly, without extending BaseDto.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

import java.util.List;

public class GoldenSenseViewerDto {
    public List<UserInfo> users;
}

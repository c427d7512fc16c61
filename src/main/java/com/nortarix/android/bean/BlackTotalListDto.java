/*
 * Holds a blacklist as a list of user ids.
 */
package com.nortarix.android.bean;

import java.util.List;

/**
 * 现用以黑名单数据
 * 
 * 
 */
public class BlackTotalListDto extends BaseDto {
    private static final long serialVersionUID = 691231841723859427L;

    public List<Long> user_ids;
}

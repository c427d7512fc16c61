/*
 * Adds nothing to NewChannelInfoDto except its own serialVersionUID.
 */
package com.nortarix.android.bean;

/**
 * 我赞过的帖子（/user/{id}/loves），与频道帖子列表同一结构
 */
public class IAgreeDto extends NewChannelInfoDto {

    private static final long serialVersionUID = 2286417706338504417L;
}

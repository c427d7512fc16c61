/*
 * Adds nothing to NewChannelInfoDto except its own serialization id.
 */
package com.nortarix.android.bean;

/**
 * 用户发过的帖子（/user/{id}/senses），与频道帖子列表同一结构
 */
public class UserChannelInfoDto extends NewChannelInfoDto {

    private static final long serialVersionUID = -5120391786542096731L;
}

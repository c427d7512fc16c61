/*
 * No fields of its own; only the inherited BaseDto members exist.
 */
package com.nortarix.android.bean;

/**
 * 频道详情的扩展信息，客户端不读取其内容
 */
public class ExtInfoDto extends BaseDto {

    private static final long serialVersionUID = 7708922436063776538L;
}

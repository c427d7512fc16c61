/*
 * Empty subclass of BaseDto with its own serialVersionUID and nothing more.
 */
package com.nortarix.android.bean;

/**
 * ExtSubInfoDto 的一项，客户端不读取其内容
 */
public class ExtSubItemDto extends BaseDto {

    private static final long serialVersionUID = 3794891758723939577L;
}

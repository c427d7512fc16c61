/*
 * Response wrapper holding one src string, exposed only through a getter.
 */
package com.nortarix.android.bean;

public class ChooseNetworkStickerDto extends BaseDto {

    private static final long serialVersionUID = 1250839691789098209L;

    private String src;

    public String getSrc() {
        return src;
    }
}

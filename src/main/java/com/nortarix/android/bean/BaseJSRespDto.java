/*
 * Response record made of an id, an integer error code and a data string, all set once by the
 * constructor.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.StringUtils;

public class BaseJSRespDto extends BaseDto {

    private static final long serialVersionUID = 8756275746580486844L;
    public String id;
    public int errCode;
    public String data;

    public BaseJSRespDto(String id, int errCode, String data) {
        // When StringUtils.isEmpty reports the id empty, the current time in milliseconds is used
        // as a decimal string, so a response is never left without an id.
        this.id = StringUtils.isEmpty(id) ? String.valueOf(System.currentTimeMillis()) : id;
        this.errCode = errCode;
        this.data = data;
    }

}

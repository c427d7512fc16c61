/*
 * Holds the server's error message string, readable and writable through the detail accessors.
 */
package com.nortarix.android.bean;

/**
 * 接口出错时返回的 {detail}
 */
public class ErrorDto extends BaseDto {

    private String detail;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}

/*
 * Records one HTTP exchange: request id, url, method, connection, params, request header and body,
 * status code, response body, exception text and ip.
 */
package com.nortarix.android.bean;

import java.util.HashMap;

public class HttpRequestLogDto extends BaseDto {
    private static final long serialVersionUID = 8425787556507953689L;

    public String requestId;

    public String url;

    public String method;

    public String connection;

    public HashMap<String, String> req_params;

    public String request_header;

    public String request_body;

    public int status_code;

    public String resp_body;

    public String android_exception;

    public String ip;

}

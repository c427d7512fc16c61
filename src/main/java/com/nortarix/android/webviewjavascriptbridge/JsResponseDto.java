/*
 * Wraps the share parameters found under a message's data key, so one object maps the whole
 * payload.
 */
package com.nortarix.android.webviewjavascriptbridge;

import java.io.Serializable;

/**
 * 网页通过 bridge 传来的参数 {data: {...}}
 */
public class JsResponseDto implements Serializable {

    private static final long serialVersionUID = -829405155160127312L;

    private JsResponseDataDto data;

    public JsResponseDataDto getData() {
        return data;
    }
}

/*
 * Common parent for response objects; check defaults to accepting every response, and the raw JSON
 * element is transient, so Java serialization drops it.
 */
package com.nortarix.android.bean;

import java.io.Serializable;

import com.google.gson.JsonElement;

/**
 * 所有接口返回数据的基类
 */
public class BaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 接口返回的原始 data 节点
     */
    public transient JsonElement jsonReponse;

    /**
     * 检查返回数据是否完整，子类按需覆盖
     */
    public boolean check() {
        return true;
    }
}

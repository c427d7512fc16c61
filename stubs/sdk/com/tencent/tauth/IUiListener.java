// Stand-in for the Tencent QQ open SDK: the callback of a QQ request.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object result);

    void onError(UiError error);

    void onCancel();
}

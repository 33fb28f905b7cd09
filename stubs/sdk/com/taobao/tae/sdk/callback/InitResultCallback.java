// Stand-in for the vendor sign-in SDK's init callback: told once whether the SDK started.
package com.taobao.tae.sdk.callback;

public interface InitResultCallback {

    void onSuccess();

    void onFailure(int code, String message);
}

/*
 * Receives login results through AbsSDKPlugin.notifyLoginSuccess and notifyLoginFailed, only while
 * it is registered.
 */
package com.elbeto.sdk.union.api;

import com.elbeto.sdk.union.bridge.UserInfo;

/**
 * @Description: 游戏的登录监听器
 */
public interface OnLoginListener {
    void onLoginSuccess(UserInfo userInfo);

    void onLoginFailed(String msg);
}

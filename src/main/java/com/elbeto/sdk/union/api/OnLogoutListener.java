/*
 * Registered through setOnSdkLogoutListener; subclasses fetch it with getOnSdkLogoutListener to
 * report logouts.
 */
package com.elbeto.sdk.union.api;

/**
 * @Description: 游戏的登出监听器
 */
public interface OnLogoutListener {
    void onLogout(String msg);
}

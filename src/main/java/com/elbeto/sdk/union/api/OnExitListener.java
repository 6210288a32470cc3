/*
 * Called by AbsSDKPlugin.exit at once whenever a non-null listener is passed.
 */
package com.elbeto.sdk.union.api;

/**
 * @Description: 退出监听器，渠道没有退出框时由游戏处理退出
 */
public interface OnExitListener {
    void onExit();
}

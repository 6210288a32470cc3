/*
 * Receives payment results through AbsSDKPlugin.notifyPaySuccess and notifyPayFailed, with a
 * message on failure.
 */
package com.elbeto.sdk.union.api;

/**
 * @Description: 游戏的支付监听器
 */
public interface OnPayListener {
    void onPaySuccess();

    void onPayFailed(String msg);
}

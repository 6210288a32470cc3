/*
 * Stand-in for the LiZi channel SDK's manager, a sign-in and billing service that no registry
 * serves. It signs in the account of the wancms.account setting, answers every payment unpaid,
 * shows a plain 退出 float button and a plain exit dialog.
 */
package com.wancms.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wancms.sdk.domain.LoginErrorMsg;
import com.wancms.sdk.domain.LogincallBack;
import com.wancms.sdk.domain.LogoutcallBack;
import com.wancms.sdk.domain.OnInstanceLinstener;
import com.wancms.sdk.domain.OnLoginListener;
import com.wancms.sdk.domain.OnLogoutListener;
import com.wancms.sdk.domain.OnPaymentListener;
import com.wancms.sdk.domain.PaymentCallbackInfo;
import com.wancms.sdk.domain.PaymentErrorMsg;

import java.util.Arrays;

public class WancmsSDKManager {
    private static final String TAG = "WancmsSDK";
    /**
     * 登录账号的系统属性
     */
    public static final String ACCOUNT_PROPERTY = "wancms.account";

    private static WancmsSDKManager sInstance;

    private Activity mActivity;
    private Button mFloatView;
    private OnLogoutListener mOnLogoutListener;
    /**
     * 只有测试会改为已支付
     */
    private boolean mPaid;

    private WancmsSDKManager() {
    }

    public static WancmsSDKManager getInstance(Activity activity, OnInstanceLinstener listener) {
        if (sInstance == null) {
            sInstance = new WancmsSDKManager();
        }
        if (sInstance.mActivity != activity && sInstance.mFloatView != null) {
            //悬浮窗属于之前的Activity
            sInstance.recycle();
        }
        sInstance.mActivity = activity;
        Log.d(TAG, "初始化成功");
        listener.InstanceSuccess();
        return sInstance;
    }

    public void showLogin(Activity activity, OnLoginListener listener) {
        String account = System.getProperty(ACCOUNT_PROPERTY);
        if (TextUtils.isEmpty(account)) {
            Log.d(TAG, "登录失败->没有账号");
            listener.loginError(new LoginErrorMsg(-1, "没有可登录的账号"));
        } else {
            Log.d(TAG, "登录成功->" + account);
            listener.loginSuccess(new LogincallBack(account, System.currentTimeMillis() / 1000));
        }
    }

    public void showPay(Activity activity, String roleId, String money, String serverId, String productName,
                        String productDesc, String attach, OnPaymentListener listener) {
        Log.d(TAG, "showPay->roleId=" + roleId + ",money=" + money + ",serverId=" + serverId + ",productName="
                + productName + ",productDesc=" + productDesc + ",attach=" + attach);
        if (mPaid) {
            listener.paymentSuccess(new PaymentCallbackInfo(money, "支付成功"));
        } else {
            listener.paymentError(new PaymentErrorMsg(-1, money, "未支付"));
        }
    }

    public void showFloatView(OnLogoutListener listener) {
        mOnLogoutListener = listener;
        if (mFloatView == null) {
            mFloatView = new Button(mActivity);
            mFloatView.setText("退出");
            mFloatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "悬浮窗退出");
                    mOnLogoutListener.logoutSuccess(new LogoutcallBack());
                }
            });
            mActivity.addContentView(mFloatView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void recycle() {
        Log.d(TAG, "recycle");
        if (mFloatView != null) {
            ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
            mFloatView = null;
        }
    }

    public void showdialog() {
        String message = "确定退出游戏吗？";
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        Log.d(TAG, "showdialog->退出对话框: " + message);
    }

    public void setRoleDate(Activity activity, String roleId, String roleName, String roleLevel, String serverId,
                            String serverName, String createTime) {
        Log.d(TAG, "setRoleDate->roleId=" + roleId + ",roleName=" + roleName + ",roleLevel=" + roleLevel
                + ",serverId=" + serverId + ",serverName=" + serverName + ",createTime=" + createTime);
    }

    public void ReStartServer() {
        Log.d(TAG, "ReStartServer");
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult->requestCode=" + requestCode + ",permissions="
                + Arrays.toString(permissions) + ",grantResults=" + Arrays.toString(grantResults));
    }
}

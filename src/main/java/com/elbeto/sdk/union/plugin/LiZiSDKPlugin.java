/*
 * Adapts the WancmsSDKManager channel SDK to the AbsSDKPlugin bridge. Login starts a lazy init
 * through initChannelSDK, which keeps the caller's chain listener and calls it once the channel
 * instance reports success; that callback opens the channel login. A channel login success then
 * starts a background token check, whose result becomes the current user and the login
 * notification. Role reports cache the role and server ids, which pay falls back on, and forward
 * the role data to the channel. Lifecycle hooks, logout, exit, pay and role reporting all check
 * mChannelSDK, which stays null until login has created it, so before that they only log, fail or
 * fall back.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.wancms.sdk.WancmsSDKManager;
import com.wancms.sdk.domain.LoginErrorMsg;
import com.wancms.sdk.domain.LogincallBack;
import com.wancms.sdk.domain.LogoutErrorMsg;
import com.wancms.sdk.domain.LogoutcallBack;
import com.wancms.sdk.domain.OnInstanceLinstener;
import com.wancms.sdk.domain.OnLoginListener;
import com.wancms.sdk.domain.OnLogoutListener;
import com.wancms.sdk.domain.OnPaymentListener;
import com.wancms.sdk.domain.PaymentCallbackInfo;
import com.wancms.sdk.domain.PaymentErrorMsg;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * @Description: LiZi SDK插件
 */
public class LiZiSDKPlugin extends AbsSDKPlugin {
    /**
     * 渠道SDK
     */
    private WancmsSDKManager mChannelSDK;
    /**
     * SDK初始化状态
     */
    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;
    /**
     * 缓存角色ID
     */
    private String mCacheRoleId;
    /**
     * 缓存区服ID
     */
    private String mCacheServerId;
    /**
     * 准备登录链条监听器
     */
    private OnEventChainListener mOnLoginEventChainListener;

    /**
     * Set by the instance callback. If getInstance calls InstanceSuccess before it returns,
     * mChannelSDK is still null inside the callback, so only this flag is recorded and the code
     * after getInstance completes the move to INIT_SUCCESS.
     */
    private boolean isCallbackInstanceSuccess;

    public LiZiSDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
        if (mChannelSDK == null) {
            debug("ChannelSDK is null,ignore ChannelSDK.ReStartServer");
        } else {
            mChannelSDK.ReStartServer();
        }
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
        if (mChannelSDK == null) {
            debug("ChannelSDK is null,ignore ChannelSDK.showFloatView");
        } else {
            // The float view is given mOnLogoutListener, so a logout started from the float view
            // reaches the game through logoutSuccess.
            mChannelSDK.showFloatView(mOnLogoutListener);
        }
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
        if (mChannelSDK == null) {
            debug("ChannelSDK is null,ignore ChannelSDK.recycle");
        } else {
            // Only the channel is recycled here; mChannelSDK and mSDKInitState are left unchanged,
            // so a later login treats the SDK as already initialized.
            mChannelSDK.recycle();
        }

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the channel's static method whether or not mChannelSDK exists,
        // unlike the other lifecycle hooks.
        debug("onRequestPermissionsResult");
        //申请权限请在此添加回调
        WancmsSDKManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed(Activity activity) {
        debug("onBackPressed");
    }

    @Override
    public void login(final Activity activity) {
        debug("login");
        // The chain callback runs at once if init already succeeded, or later from
        // InstanceSuccess. If an init is still running, nothing is called now, but this listener
        // replaces the stored one, so that init's completion drives this newest login.
        initChannelSDK(activity, new OnEventChainListener() {

            @Override
            public void onExecute(boolean success, String msg) {
                if (success) {
                    if (mChannelSDK != null) {
                        // The login result arrives on mOnLoginListener, and a success goes on to
                        // tokenCheck.
                        mChannelSDK.showLogin(activity, mOnLoginListener);
                    } else {
                        notifyLoginFailed("ChannelSDK is null");
                    }
                } else {
                    notifyLoginFailed(msg);
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity) {
        debug("logout");
        if (mChannelSDK == null) {
            debug("ChannelSDK is null,ignore logout");
        } else {
            // After recycling, the game is told of the logout directly with a null argument,
            // without waiting for a channel logout callback.
            mChannelSDK.recycle();
            if (getOnSdkLogoutListener() != null) {
                debug("WancmsSDKManager.logoutSuccess->通知游戏登出");
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("WancmsSDKManager.logoutSuccess->getOnSdkLogoutListener() is null");
            }
        }
    }

    @Override
    public void pay(final Activity activity, final PayInfo payInfo) {
        debug("pay");
        // Money and attach come only from this JSON; optString gives an empty string for a missing
        // key, and that empty value is passed on to showPay as is.
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null");
            return;
        }
        if (mChannelSDK == null) {
            notifyPayFailed("ChannelSDK is null");
            return;
        }
        try {
            JSONObject job = new JSONObject(serverPayData);
            String money = job.optString("money");
            String attach = job.optString("attach");
            String roleId;
            String serverId;
            // Example: payInfo role id "" with cached "1001" gives roleId "1001". If the cache is
            // also empty, payInfo's own value, which may be null or empty, is used.
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                debug("CP支付传的角色id为空，用缓存的角色id代替");
                roleId = mCacheRoleId;
            } else {
                roleId = payInfo.getRoleId();
            }
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                debug("CP支付传的区服id为空，用缓存的区服id代替");
                serverId = mCacheServerId;
            } else {
                serverId = payInfo.getServerId();
            }
            String productName;
            // A missing product name falls back to the fixed top-up label, which is also always
            // passed as the description argument.
            if (!TextUtils.isEmpty(payInfo.getProductName())) {
                productName = payInfo.getProductName();
            } else {
                productName = "游戏充值";
            }
            // showPay returns at once; the outcome is reported later through mOnPaymentListener.
            mChannelSDK.showPay(activity, roleId, money, serverId, productName, "游戏充值", attach, mOnPaymentListener);
        } catch (Exception e) {
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            // This catch mainly handles malformed serverPayData. An exception with no message is
            // reported with a generic pay-failed text.
            notifyPayFailed(TextUtils.isEmpty(e.getMessage()) ? "支付失败." : e.getMessage());
        }
    }

    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        if (roleInfo != null) {
            debug("LiZiSDKPlugin.onReportRoleInfo->" + roleInfo.getType());
            // Both ids are overwritten on every report, null values included. pay treats an empty
            // or null cache as absent.
            mCacheRoleId = roleInfo.getRoleId();
            mCacheServerId = roleInfo.getServerId();
            debug("缓存角色信息->cacheRoleId=" + mCacheRoleId + ",cacheServerId=" + mCacheServerId);
        } else {
            debug("LiZiSDKPlugin.onReportRoleInfo->null");
        }
        // This runs even for a null roleInfo; reportRoleInfo returns early in that case.
        reportRoleInfo(getCurrentActivity(), roleInfo);
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener listener) {
        debug("退出");
        if (mChannelSDK == null) {
            debug("ChannelSDK is null,ignore ChannelSDK.showdialog");
            super.exit(activity, roleInfo, listener);
        } else {
            // Once the channel exists, exit only shows the channel dialog. Neither the listener
            // nor super.exit is invoked here.
            mChannelSDK.showdialog();
        }

    }

    /**
     * SDK初始化状态
     */
    public enum SDKInitState {
        /*未初始化*/
        UN_INIT,
        /*正在初始化*/
        INIT_ING,
        /*初始化成功*/
        INIT_SUCCESS,
        /*初始化失败*/
        INIT_FAIL;
    }

    /**
     * 登录监听器的token验证
     */
    private void tokenCheck(final String userName, final long loginTime) {

        // tokenVerify runs on a new worker thread, and the login notifications are sent from that
        // thread. Only the float view call is posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> htb = new Hashtable<String, Object>();
                    htb.put("username", userName);
                    htb.put("logintime", String.valueOf(loginTime));
                    // The username and the login time, as a decimal string, are the only values
                    // put in the request table.
                    TokenVerifyResponse resp = tokenVerify(getCurrentActivity(), "", htb);
                    if (resp != null) {
                        if (resp.isSuccess()) {

                            UserInfo userInfo = createUsdkUserInfo(resp);
                            // The current user is stored before the game hears of the success, so
                            // it is already set when the game handles the notification.
                            setCurrentUser(userInfo);
                            //显示悬浮条
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // mChannelSDK is non-null here, because showLogin is only
                                    // reached when it exists and nothing in this class sets it
                                    // back to null.
                                    mChannelSDK.showFloatView(mOnLogoutListener);
                                }
                            });
                            notifyLoginSuccess(userInfo);
                        } else {
                            notifyLoginFailed(resp.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }

    /**
     * 渠道登录监听器
     */
    private final OnLoginListener mOnLoginListener = new OnLoginListener() {
        @Override
        public void loginSuccess(LogincallBack logincallBack) {
            // The channel gives logintime as a long; tokenCheck turns it into a string for the
            // request.
            String userName = logincallBack.username;
            long loginTime = logincallBack.logintime;
            debug("WancmsSDKManager.loginSuccess->userName:" + userName + ",loginTime:" + loginTime);
            tokenCheck(userName, loginTime);
        }

        @Override
        public void loginError(LoginErrorMsg loginErrorMsg) {
            debug("WancmsSDKManager.loginError->code:" + loginErrorMsg.code + ",msg:" + loginErrorMsg.msg);
            notifyLoginFailed(loginErrorMsg.msg);
        }
    };

    /**
     * 渠道登出监听器
     */
    private final OnLogoutListener mOnLogoutListener = new OnLogoutListener() {
        @Override
        public void logoutSuccess(LogoutcallBack logoutcallBack) {
            debug("WancmsSDKManager.logoutSuccess");
            if (getOnSdkLogoutListener() != null) {
                debug("WancmsSDKManager.logoutSuccess->通知游戏登出");
                // The game receives a null argument; it gets no channel logout data.
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("WancmsSDKManager.logoutSuccess->getOnSdkLogoutListener() is null");
            }
        }

        @Override
        public void logoutError(LogoutErrorMsg logoutErrorMsg) {
            // Logout errors are only logged and never reach the game.
            debug("WancmsSDKManager.logoutError->code:" + logoutErrorMsg.code + ",msg:" + logoutErrorMsg.msg);
        }
    };

    /**
     * 渠道支付监听器
     */
    private final OnPaymentListener mOnPaymentListener = new OnPaymentListener() {
        @Override
        public void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo) {
            debug("WancmsSDKManager.paymentSuccess->money:" + paymentCallbackInfo.money + ",msg:" + paymentCallbackInfo.msg);
            // The money and msg fields are only logged; the game gets a success with no payment
            // details.
            notifyPaySuccess();
        }

        @Override
        public void paymentError(PaymentErrorMsg paymentErrorMsg) {
            debug("WancmsSDKManager.paymentError->code:" + paymentErrorMsg.code + ",money:" + paymentErrorMsg.money + ",msg:" + paymentErrorMsg.msg);
            notifyPayFailed(paymentErrorMsg.msg);
        }
    };

    /**
     * 提交角色信息
     *
     * @param activity
     * @param roleInfo 角色信息
     */
    private void reportRoleInfo(final Activity activity, RoleInfo roleInfo) {
        // With no role there is nothing to send and nothing is logged.
        if (roleInfo == null) {
            return;
        }
        if (mChannelSDK == null) {
            debug("ChannelSDK is null,ignore reportRoleInfo");
            return;
        }
        /**角色id*/
        String roleId = roleInfo.getRoleId() != null ? roleInfo.getRoleId() : "";
        /**角色名称*/
        String roleName = roleInfo.getRoleName() != null ? roleInfo.getRoleName() : "";
        /**渠道角色等级*/
        String roleLevel = roleInfo.getRoleLevel() != null ? roleInfo.getRoleLevel() : "";
        /**区服id*/
        String serverId = roleInfo.getServerId() != null ? roleInfo.getServerId() : "";
        /**区服名称*/
        String serverName = roleInfo.getServerName() != null ? roleInfo.getServerName() : "";
        /**游戏方创建角色时间*/
        String createTime = null;
        // Each null field has already been turned into an empty string, except createTime, which
        // is always null.
        mChannelSDK.setRoleDate(activity, roleId, roleName, roleLevel, serverId, serverName, createTime);
    }

    /**
     * 初始化渠道SDK
     *
     * @param activity
     * @param listener
     */
    private void initChannelSDK(final Activity activity, final OnEventChainListener listener) {
        // The listener is stored before the state check, so an init that is already running
        // reports to the most recent caller.
        mOnLoginEventChainListener = listener;
        // No state ever moves to INIT_FAIL, so if the channel never reports creation the state
        // stays at INIT_ING and later logins only log.
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            //已初始化成功
            if (listener != null) {
                listener.onExecute(true, "渠道SDK已初始化成功");
            }
        } else if (mSDKInitState == SDKInitState.INIT_ING) {
            debug("渠道SDK正在初始化，请稍候");
        } else {
            initChannelSDK(activity);
        }
    }

    /**
     * 初始化渠道SDK
     *
     * @param activity
     */
    private void initChannelSDK(final Activity activity) {
        // The state is set to INIT_ING before getInstance, so a second login during init only logs
        // and does not create another instance.
        mSDKInitState = SDKInitState.INIT_ING;
        mChannelSDK = WancmsSDKManager.getInstance(activity, new OnInstanceLinstener() {

            @Override
            public void InstanceSuccess() {
                isCallbackInstanceSuccess = true;
                // When the callback fires after getInstance has returned, mChannelSDK is set and
                // the state change and chain call happen here.
                if (mChannelSDK != null) {
                    mSDKInitState = SDKInitState.INIT_SUCCESS;
                    if (mOnLoginEventChainListener != null) {
                        mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功");
                    }
                }
            }
        });
        // This covers the callback having fired inside getInstance. The flag is never reset, so a
        // later call to this method takes this branch whenever an earlier callback has set it.
        if(isCallbackInstanceSuccess){
            mSDKInitState = SDKInitState.INIT_SUCCESS;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功");
            }
        }

    }
}

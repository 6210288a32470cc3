/*
 * Base class for a channel plugin. Subclasses implement the abstract lifecycle, login, logout, pay
 * and role-report hooks, and this class keeps the state they share and the routes back to the
 * game. The constructor registers lifecycle callbacks so the latest created or resumed Activity is
 * available through getCurrentActivity. Game listeners are stored by the setters and reached
 * through the protected notify methods, which skip an unset listener. For login, tokenVerify posts
 * a channel token to the server named by usdk.server and parses the JSON answer, and
 * createUsdkUserInfo turns that answer into the UserInfo kept by setCurrentUser.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnLogoutListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 渠道SDK插件基类，联合SDK核心创建插件并转发游戏的生命周期与调用
 */
public abstract class AbsSDKPlugin {
    /**
     * 登录验证服务器地址的系统属性
     */
    public static final String SERVER_PROPERTY = "usdk.server";

    /**
     * Written only by the lifecycle callbacks below. It is null before any Activity is created and
     * after the tracked one is destroyed, until another is created or resumed.
     */
    private Activity mCurrentActivity;
    /**
     * Null until a subclass calls setCurrentUser; getCurrentUser returns it unchanged.
     */
    private UserInfo mCurrentUser;
    /**
     * The listener fields may be null. The login and pay notify methods check before calling.
     */
    private OnLoginListener mOnSdkLoginListener;
    private OnLogoutListener mOnSdkLogoutListener;
    private OnPayListener mOnSdkPayListener;

    /**
     * The cast throws ClassCastException if getApplicationContext does not return an Application.
     * Only Activities created or resumed after this constructor runs are tracked, so the plugin
     * must exist before the game's first Activity.
     */
    public AbsSDKPlugin(Context context) {
        //跟踪当前的Activity
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // Create and resume both overwrite the field, so with several Activities
                        // the one most recently created or resumed wins.
                        mCurrentActivity = activity;
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        mCurrentActivity = activity;
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // Cleared only when the destroyed Activity is the tracked one. Destroying
                        // an older Activity leaves the reference to a newer one intact.
                        if (mCurrentActivity == activity) {
                            mCurrentActivity = null;
                        }
                    }
                });
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    public abstract void onBackPressed(Activity activity);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    /**
     * 渠道没有退出框时，通知游戏自行退出
     */
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener listener) {
        // With a null listener nothing exits; only a debug line is written.
        if (listener != null) {
            listener.onExit();
        } else {
            debug("exit->OnExitListener is null");
        }
    }

    protected void debug(String msg) {
        // Uses the runtime class name as the tag, so a LiZiSDKPlugin instance logs under
        // LiZiSDKPlugin rather than AbsSDKPlugin.
        Log.d(getClass().getSimpleName(), msg);
    }

    public void setOnSdkLoginListener(OnLoginListener listener) {
        mOnSdkLoginListener = listener;
    }

    public void setOnSdkLogoutListener(OnLogoutListener listener) {
        mOnSdkLogoutListener = listener;
    }

    public OnLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    public void setOnSdkPayListener(OnPayListener listener) {
        mOnSdkPayListener = listener;
    }

    /**
     * Calls the listener on the caller's thread. A subclass that needs the game called on the main
     * thread must wrap the call in runOnUiThread; the same holds for the other notify methods.
     */
    protected void notifyLoginSuccess(UserInfo userInfo) {
        debug("通知游戏登录成功->" + userInfo);
        if (mOnSdkLoginListener != null) {
            mOnSdkLoginListener.onLoginSuccess(userInfo);
        }
    }

    protected void notifyLoginFailed(String msg) {
        debug("通知游戏登录失败->" + msg);
        if (mOnSdkLoginListener != null) {
            mOnSdkLoginListener.onLoginFailed(msg);
        }
    }

    protected void notifyPaySuccess() {
        debug("通知游戏支付成功");
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String msg) {
        debug("通知游戏支付失败->" + msg);
        if (mOnSdkPayListener != null) {
            mOnSdkPayListener.onPayFailed(msg);
        }
    }

    public UserInfo getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Whatever is passed here is what getCurrentUser returns. LiZiSDKPluginTest expects it to stay
     * null after every failed login.
     */
    protected void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }

    protected Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    protected void runOnUiThread(Runnable runnable) {
        // Always posts rather than runs, even when called on the main thread. The runnable
        // executes later on the main looper; under Robolectric that happens when the looper is
        // idled.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse resp) {
        // Copies the three fields from the verify answer. Fields missing from the JSON arrive as
        // empty strings, because TokenVerifyResponse reads them with optString.
        return new UserInfo(resp.mUserId, resp.mUserName, resp.mToken);
    }

    /**
     * 向登录验证服务器验证渠道登录，阻塞调用，不能在UI线程执行
     *
     * @param token 渠道token
     * @param params 其他验证参数
     */
    protected TokenVerifyResponse tokenVerify(Activity activity, String token, Hashtable<String, Object> params) throws Exception {
        // Builds a form-urlencoded body with token first, followed by each params entry in
        // Hashtable order, which is unspecified. For token "a b" and params {username=tester} the
        // body is token=a+b&username=tester. A null token or null params throws
        // NullPointerException.
        StringBuilder body = new StringBuilder("token=").append(URLEncoder.encode(token, "UTF-8"));
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf lets a value of any type, such as a number, be sent as text.
            body.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // If usdk.server is unset the URL text becomes "null/tokenVerify", and new URL throws
        // MalformedURLException before any connection exists.
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY) + "/tokenVerify").openConnection();
        try {
            conn.setRequestMethod("POST");
            // HttpURLConnection refuses getOutputStream unless output is enabled first.
            conn.setDoOutput(true);
            // Ten-second connect and read limits bound how long the calling thread blocks. An
            // unreachable or silent server surfaces as an exception to the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // For status 400 and above getInputStream would throw, so the error stream is read
            // instead. A JSON refusal, like LoginVerifyServer's 400 for a missing username, is
            // still parsed into a TokenVerifyResponse.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the whole body in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object makes the JSONObject constructor throw
            // JSONException, which reaches the caller.
            return new TokenVerifyResponse(new JSONObject(answer.toString("UTF-8")));
        } finally {
            // Runs on every path once the connection is open, including failed writes, reads and
            // parsing.
            conn.disconnect();
        }
    }

    /**
     * 链式事件监听器
     */
    public interface OnEventChainListener {
        void onExecute(boolean success, String msg);
    }

    /**
     * 登录验证服务器的应答
     */
    public static class TokenVerifyResponse {
        private final boolean mSuccess;
        private final String mRespMsg;
        /**
         * The id, name and token have no getters; createUsdkUserInfo reads the fields directly as
         * code of the enclosing class.
         */
        private final String mUserId;
        private final String mUserName;
        private final String mToken;

        /**
         * Package-private, so subclasses outside this package get responses only from tokenVerify.
         * optBoolean and optString do not throw, so a missing success reads as false and the
         * answer counts as a refusal.
         */
        TokenVerifyResponse(JSONObject json) {
            mSuccess = json.optBoolean("success");
            mRespMsg = json.optString("msg");
            mUserId = json.optString("userId");
            mUserName = json.optString("userName");
            mToken = json.optString("token");
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getRespMsg() {
            return mRespMsg;
        }
    }
}

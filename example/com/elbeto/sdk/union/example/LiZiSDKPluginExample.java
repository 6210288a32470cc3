/*
 * Drives a LiZiSDKPlugin through one whole game session under Robolectric and prints each callback
 * the game receives. A local LoginVerifyServer starts first, and its address goes into the
 * usdk.server property that AbsSDKPlugin.tokenVerify reads. The plugin is then created,
 * initialised and given listeners. It is fed each Activity lifecycle step just after the
 * Robolectric controller performs it. Login waits on a latch and then drains the main looper
 * before the current user is read. Role report, pay, logout and exit follow, and shutdown mirrors
 * startup in reverse before the server stops.
 */
package com.elbeto.sdk.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.plugin.LiZiSDKPlugin;
import com.elbeto.sdk.union.verify.LoginVerifyServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * 示例：代替联合SDK核心为游戏加载插件，并打印游戏收到的结果。不是测试，只在命令行指定时运行：
 * mvn -q test -Dtest=LiZiSDKPluginExample -Dwancms.account=账号
 */
@RunWith(RobolectricTestRunner.class)
public class LiZiSDKPluginExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including AbsSDKPlugin.debug lines, to standard output so
        // plugin logs appear beside the [游戏] lines.
        ShadowLog.stream = System.out;
        LoginVerifyServer server = new LoginVerifyServer();
        // Must be set before login, because tokenVerify builds its URL from this property on every
        // call.
        System.setProperty("usdk.server", server.getAddress());

        Application application = RuntimeEnvironment.getApplication();
        // The constructor registers Activity lifecycle callbacks on the application, so the plugin
        // has to exist before the Activity is built below for that Activity to be tracked as
        // current.
        LiZiSDKPlugin plugin = new LiZiSDKPlugin(application);
        plugin.onApplicationCreate(application);
        plugin.onUSDKInit();
        // Either login callback counts this down, so the wait ends on success or failure,
        // whichever arrives first.
        final CountDownLatch loginAnswered = new CountDownLatch(1);
        plugin.setOnSdkLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                System.out.println("[游戏] 登录成功: " + userInfo);
                loginAnswered.countDown();
            }

            @Override
            public void onLoginFailed(String msg) {
                System.out.println("[游戏] 登录失败: " + msg);
                loginAnswered.countDown();
            }
        });
        plugin.setOnSdkLogoutListener(msg -> System.out.println("[游戏] 已登出"));
        plugin.setOnSdkPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                System.out.println("[游戏] 支付成功");
            }

            @Override
            public void onPayFailed(String msg) {
                System.out.println("[游戏] 支付失败: " + msg);
            }
        });

        // Each plugin lifecycle call follows the matching controller step, so the plugin always
        // sees the Activity already in that state.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        controller.create();
        plugin.onCreate(activity);
        controller.start();
        plugin.onStart(activity);
        controller.resume();
        plugin.onResume(activity);

        plugin.login(activity);
        // If neither callback arrives within ten seconds, the run continues anyway.
        loginAnswered.await(10, TimeUnit.SECONDS);
        // Runs tasks posted to the main looper, such as those queued by
        // AbsSDKPlugin.runOnUiThread, before the current user is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[游戏] 当前用户: " + plugin.getCurrentUser());

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType("enterServer");
        roleInfo.setRoleId("10001");
        roleInfo.setRoleName("李子");
        roleInfo.setRoleLevel("1");
        roleInfo.setServerId("1");
        roleInfo.setServerName("一区");
        plugin.onReportRoleInfo(roleInfo);

        PayInfo payInfo = new PayInfo();
        // Server pay data is a JSON string. LiZiSDKPluginTest expects money and attach from it to
        // reach the channel's showPay.
        payInfo.setServerPayData("{\"money\":\"6\",\"attach\":\"order-10001\"}");
        plugin.pay(activity, payInfo);

        plugin.logout(activity);
        // The base AbsSDKPlugin.exit calls this listener at once. LiZiSDKPluginTest expects a
        // channel confirmation dialog instead once a login has happened.
        plugin.exit(activity, roleInfo, () -> System.out.println("[游戏] 自行退出"));

        controller.pause();
        plugin.onPause(activity);
        controller.stop();
        plugin.onStop(activity);
        controller.destroy();
        plugin.onDestroy(activity);
        // Stopped last so the verify server outlives every plugin call that could reach it.
        server.stop();
    }
}

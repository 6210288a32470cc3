/*
 * Robolectric tests that check LiZiSDKPlugin against a local LoginVerifyServer and the
 * WancmsSDKManager channel manager. Results are observed three ways: game callbacks pushed into a
 * blocking queue, channel log lines under the WancmsSDK tag, and the channel's 退出 float view in
 * the Activity window. setUp starts a fresh verify server, points usdk.server at it, sets
 * wancms.account to tester and registers listeners before building a resumed Activity. tearDown
 * stops the server and clears both properties so settings don't carry into the next test. After
 * each login the main looper is idled so posted work runs before assertions.
 */
package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.verify.LoginVerifyServer;
import com.sun.net.httpserver.HttpServer;
import com.wancms.sdk.WancmsSDKManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LiZiSDKPluginTest {
    /**
     * Listeners add tagged strings here, so a test can wait for the next answer and compare it
     * with exact text such as "login:tester".
     */
    private final BlockingQueue<String> mHeard = new LinkedBlockingQueue<String>();
    private LoginVerifyServer mServer;
    private LiZiSDKPlugin mPlugin;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new LoginVerifyServer();
        System.setProperty("usdk.server", mServer.getAddress());
        System.setProperty("wancms.account", "tester");
        mPlugin = new LiZiSDKPlugin(RuntimeEnvironment.getApplication());
        mPlugin.setOnSdkLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                mHeard.add("login:" + userInfo.getUserName());
            }

            @Override
            public void onLoginFailed(String msg) {
                mHeard.add("loginFailed:" + msg);
            }
        });
        mPlugin.setOnSdkLogoutListener(msg -> mHeard.add("logout"));
        mPlugin.setOnSdkPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                mHeard.add("paySuccess");
            }

            @Override
            public void onPayFailed(String msg) {
                mHeard.add("payFailed:" + msg);
            }
        });
        // setup() creates, starts and resumes the Activity after the plugin exists, so the
        // plugin's lifecycle callbacks record it as current.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("usdk.server");
        System.clearProperty("wancms.account");
    }

    private String heard() throws InterruptedException {
        // Blocks for up to ten seconds and returns null on timeout, so a missing callback fails an
        // assertEquals instead of hanging the test.
        return mHeard.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Waits for the login answer first, then idles the main looper so tasks posted during login
     * run before the caller checks views or state.
     */
    private String login() throws InterruptedException {
        mPlugin.login(mActivity);
        String answer = heard();
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private View floatView() {
        ArrayList<View> found = new ArrayList<View>();
        // Searches the whole decor view for a view whose text contains 退出; null means none is
        // attached.
        mActivity.getWindow().getDecorView().findViewsWithText(found, "退出", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private boolean channelLogged(String text) {
        // Matches by substring against every WancmsSDK log line so far, so any earlier line
        // containing the text satisfies the check.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WancmsSDK")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private PayInfo payInfo(String serverPayData) {
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData(serverPayData);
        return payInfo;
    }

    @Test
    public void login_verifiesChannelLoginAndShowsFloatView() throws Exception {
        // The channel signs in the wancms.account value, and the verify server echoes it as
        // userName. The token is non-empty because the server hashes the username with the login
        // time.
        assertEquals("login:tester", login());
        assertEquals("tester", mPlugin.getCurrentUser().getUserName());
        assertTrue(mPlugin.getCurrentUser().getToken().length() > 0);
        assertNotNull(floatView());
    }

    @Test
    public void login_failsOnChannelLoginErrorRefusalAndUnreachableVerifyServer() throws Exception {
        // Three failures in turn. With no account the channel's own error text reaches the game. A
        // server answering success false passes its msg through. A stopped server yields the fixed
        // text 登录失败.
        System.clearProperty("wancms.account");
        assertEquals("loginFailed:没有可登录的账号", login());
        System.setProperty("wancms.account", "tester");
        // Port 0 makes the OS pick a free loopback port, read back below to build the address.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/tokenVerify", exchange -> {
            byte[] bytes = "{\"success\":false,\"msg\":\"验证失败\"}".getBytes(StandardCharsets.UTF_8);
            // The refusal comes with status 200, so tokenVerify reads the normal stream and the
            // success false flag alone marks the failure.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        refusing.start();
        System.setProperty("usdk.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            assertEquals("loginFailed:验证失败", login());
        } finally {
            refusing.stop(0);
        }
        System.setProperty("usdk.server", mServer.getAddress());
        mServer.stop();
        // usdk.server points at mServer again, but that server is stopped. The connection fails,
        // and login reports a generic message instead of a server answer.
        assertEquals("loginFailed:登录失败.", login());
        assertNull(mPlugin.getCurrentUser());
    }

    @Test
    public void logout_recyclesChannelAndTellsGame() throws Exception {
        login();
        // Logout is expected to reach the game's listener and to remove the float view, which the
        // channel's recycle detaches from its parent.
        mPlugin.logout(mActivity);
        assertEquals("logout", heard());
        assertNull(floatView());
    }

    @Test
    public void logout_withoutChannelSdkOnlyLogs() {
        mPlugin.logout(mActivity);
        // poll without a timeout returns null at once. With no prior login, logout must send
        // nothing to the game.
        assertNull(mHeard.poll());
    }

    @Test
    public void floatViewLogout_reachesGame() throws Exception {
        login();
        // The click calls the channel's logout listener, which must lead to the game's logout
        // listener.
        floatView().performClick();
        assertEquals("logout", heard());
    }

    @Test
    public void pay_unpaidReachesGameAsFailure() throws Exception {
        login();
        PayInfo payInfo = payInfo("{\"money\":\"6\",\"attach\":\"order-1\"}");
        payInfo.setRoleId("r9");
        payInfo.setServerId("s9");
        payInfo.setProductName("60元宝");
        mPlugin.pay(mActivity, payInfo);
        // The channel answers unpaid unless mPaid is set, and its 未支付 text reaches the game. The
        // log shows money and attach taken from the JSON, roleId, serverId and productName from
        // PayInfo, and productDesc set to 游戏充值.
        assertEquals("payFailed:未支付", heard());
        assertTrue(channelLogged("roleId=r9,money=6,serverId=s9,productName=60元宝,productDesc=游戏充值,attach=order-1"));
    }

    @Test
    public void pay_failsOnEmptyDataMissingChannelSdkAndUnreadableJson() throws Exception {
        // Empty data is refused with its own message. Valid JSON before any login fails on the
        // missing channel manager. After login, unparsable JSON fails with an exception message
        // mentioning JSONObject.
        mPlugin.pay(mActivity, payInfo(""));
        assertEquals("payFailed:server pay data is null", heard());
        mPlugin.pay(mActivity, payInfo("{}"));
        assertEquals("payFailed:ChannelSDK is null", heard());
        login();
        mPlugin.pay(mActivity, payInfo("not json"));
        String answer = heard();
        assertTrue(answer, answer.startsWith("payFailed:") && answer.contains("JSONObject"));
    }

    @Test
    public void pay_usesIdsCachedByRoleReport() throws Exception {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId("r1");
        roleInfo.setServerId("s1");
        // Reported before login, so the plugin must keep these ids itself. The payment sets no ids
        // and no productName, and the log is expected to show r1, s1 and 游戏充值.
        mPlugin.onReportRoleInfo(roleInfo);
        login();
        mPlugin.pay(mActivity, payInfo("{\"money\":\"1\"}"));
        assertEquals("payFailed:未支付", heard());
        assertTrue(channelLogged("roleId=r1,money=1,serverId=s1,productName=游戏充值"));
    }

    @Test
    public void pay_paidReachesGameAsSuccess() throws Exception {
        login();
        // mPaid is private with no setter, so reflection switches the channel instance to paid.
        // The finally block restores it because the instance lives in a static field.
        Field paid = WancmsSDKManager.class.getDeclaredField("mPaid");
        paid.setAccessible(true);
        // Returns the existing static instance. Passing the same Activity leaves the float view in
        // place, and the empty lambda ignores the init callback.
        WancmsSDKManager sdk = WancmsSDKManager.getInstance(mActivity, () -> { });
        paid.set(sdk, true);
        try {
            mPlugin.pay(mActivity, payInfo("{\"money\":\"6\"}"));
            assertEquals("paySuccess", heard());
        } finally {
            paid.set(sdk, false);
        }
    }

    @Test
    public void roleReport_handsRoleDataToChannel() throws Exception {
        login();
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType("enterServer");
        roleInfo.setRoleId("r1");
        roleInfo.setRoleName("小李");
        roleInfo.setRoleLevel("10");
        roleInfo.setServerId("s1");
        roleInfo.setServerName("一区");
        mPlugin.onReportRoleInfo(roleInfo);
        // The check ends at serverName, so the createTime value in the log line is not checked.
        assertTrue(channelLogged("roleId=r1,roleName=小李,roleLevel=10,serverId=s1,serverName=一区"));
    }

    @Test
    public void exit_withoutChannelSdkTellsGame() {
        // The test expects the listener to run synchronously, so a poll without waiting already
        // sees "exit".
        mPlugin.exit(mActivity, null, new OnExitListener() {
            @Override
            public void onExit() {
                mHeard.add("exit");
            }
        });
        assertEquals("exit", mHeard.poll());
    }

    @Test
    public void exit_withChannelSdkShowsDialogWhoseConfirmFinishes() throws Exception {
        login();
        // With a channel manager present after login, exit is expected to show the channel's
        // confirmation dialog even though the game passed no listener.
        mPlugin.exit(mActivity, null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work posted by the click before the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void lifecycle_forwardsToChannel() throws Exception {
        login();
        // onDestroy must remove the float view, and onResume must show it again on the same
        // Activity. Restart and permission results are checked only through the channel's log
        // lines.
        mPlugin.onDestroy(mActivity);
        assertNull(floatView());
        mPlugin.onResume(mActivity);
        assertNotNull(floatView());
        mPlugin.onRestart(mActivity);
        assertTrue(channelLogged("ReStartServer"));
        mPlugin.onRequestPermissionsResult(mActivity, 7, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertTrue(channelLogged("requestCode=7,permissions=[android.permission.CAMERA],grantResults=[0]"));
    }
}

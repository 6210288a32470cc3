/*
 * Immutable record of a verified user, built by AbsSDKPlugin.createUsdkUserInfo from the verify
 * server's answer. The constructor accepts any values, null and empty included.
 */
package com.elbeto.sdk.union.bridge;

/**
 * @Description: 登录验证服务器确认的用户
 */
public class UserInfo {
    private final String mUserId;
    private final String mUserName;
    private final String mToken;

    public UserInfo(String userId, String userName, String token) {
        mUserId = userId;
        mUserName = userName;
        mToken = token;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // Includes all three fields, the token in full. The example prints this string to standard
        // output after login.
        return "UserInfo{userId=" + mUserId + ",userName=" + mUserName + ",token=" + mToken + "}";
    }
}

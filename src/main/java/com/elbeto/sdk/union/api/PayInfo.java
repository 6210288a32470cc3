/*
 * Mutable holder for one payment request that the game hands to AbsSDKPlugin.pay. Its fields stay
 * null until their setters are called.
 */
package com.elbeto.sdk.union.api;

/**
 * @Description: 支付信息
 */
public class PayInfo {
    /**
     * 服务端下单返回的支付数据(JSON)
     */
    private String mServerPayData;
    /**
     * LiZiSDKPluginTest expects roleId, serverId and productName to reach the channel's showPay as
     * given. When they are unset, ids from an earlier role report are used instead.
     */
    private String mRoleId;
    private String mServerId;
    private String mProductName;

    public String getServerPayData() {
        return mServerPayData;
    }

    public void setServerPayData(String serverPayData) {
        mServerPayData = serverPayData;
    }

    public String getRoleId() {
        return mRoleId;
    }

    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }
}

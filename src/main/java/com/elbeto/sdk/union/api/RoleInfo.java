/*
 * Mutable holder for the role data the game reports through AbsSDKPlugin.onReportRoleInfo. Every
 * field is a String, the level included, and stays null until set.
 */
package com.elbeto.sdk.union.api;

/**
 * @Description: 角色信息
 */
public class RoleInfo {
    /**
     * 上报类型，如创建角色、进入游戏、升级
     */
    private String mType;
    /**
     * LiZiSDKPluginTest expects roleId and serverId from a report made before login to be
     * remembered. A later payment that leaves its own ids unset uses them.
     */
    private String mRoleId;
    private String mRoleName;
    /**
     * Holds text such as "10". The test expects it to reach the channel log exactly as given.
     */
    private String mRoleLevel;
    private String mServerId;
    private String mServerName;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getRoleId() {
        return mRoleId;
    }

    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    public String getRoleName() {
        return mRoleName;
    }

    public void setRoleName(String roleName) {
        mRoleName = roleName;
    }

    public String getRoleLevel() {
        return mRoleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        mRoleLevel = roleLevel;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }
}

/* Stand-in for the LiZi channel SDK's type of the same name, which no registry serves. */
package com.wancms.sdk.domain;

public class LogincallBack {
    public String username;
    public long logintime;

    public LogincallBack(String username, long logintime) {
        this.username = username;
        this.logintime = logintime;
    }
}

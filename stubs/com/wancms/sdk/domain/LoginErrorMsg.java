/* Stand-in for the LiZi channel SDK's type of the same name, which no registry serves. */
package com.wancms.sdk.domain;

public class LoginErrorMsg {
    public int code;
    public String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}

/* Stand-in for the LiZi channel SDK's type of the same name, which no registry serves. */
package com.wancms.sdk.domain;

public class LogoutErrorMsg {
    public int code;
    public String msg;
}

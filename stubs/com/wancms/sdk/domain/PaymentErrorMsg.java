/* Stand-in for the LiZi channel SDK's type of the same name, which no registry serves. */
package com.wancms.sdk.domain;

public class PaymentErrorMsg {
    public int code;
    public String money;
    public String msg;

    public PaymentErrorMsg(int code, String money, String msg) {
        this.code = code;
        this.money = money;
        this.msg = msg;
    }
}

/* Stand-in for the LiZi channel SDK's type of the same name, which no registry serves. */
package com.wancms.sdk.domain;

public class PaymentCallbackInfo {
    public String money;
    public String msg;

    public PaymentCallbackInfo(String money, String msg) {
        this.money = money;
        this.msg = msg;
    }
}

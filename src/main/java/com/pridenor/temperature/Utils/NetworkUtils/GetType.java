/*
 * Defines the int request kinds that NetworkUtils.GET switches on to choose its query string and
 * whether to send the x-jwt header, plus a mutable holder for one such value.
 */
package com.pridenor.temperature.Utils.NetworkUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GetType {

    /**
     * Source-retention IntDef: lint checks an annotated int against these four values, with no
     * runtime effect.
     */
    @IntDef(value = {
            GET_TYPE_SMS,
            GET_TYPE_SMS_SIGN_IN,
            GET_TYPE_SIGN_IN,
            GET_TYPE_FIRMWARE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GetTypeDef {
    }

    public static final int GET_TYPE_SMS = 0;           //短信验证码
    public static final int GET_TYPE_SMS_SIGN_IN = 1;   //短信登录
    public static final int GET_TYPE_SIGN_IN = 2;       //注册
    public static final int GET_TYPE_FIRMWARE = 3;      //固件查询

    int getType = 0;

    public int getGetType() {
        return getType;
    }

    public void setGetType(int getType) {
        this.getType = getType;
    }
}

/*
 * Holds which login mode is in effect, quick login (0) or password login (1), and starts on quick
 * login. LoginStatusDef is a source-only IntDef, so lint can limit annotated ints to these two
 * constants.
 */
package com.pridenor.temperature.Controller.Login;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoginStatus {

    /* 快捷登录 */
    public static final int LOGIN_STATUS_QUICK_LOGIN = 0;

    /* 密码登录 */
    public static final int LOGIN_STATUS_PASSWOED_LOGIN = 1;

    /**
     * 声明方法的参数为LoginStatus类型
     */
    @IntDef({LOGIN_STATUS_QUICK_LOGIN,LOGIN_STATUS_PASSWOED_LOGIN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginStatusDef {}

    /**
     * 默认快捷登录
     */
    @LoginStatus.LoginStatusDef int loginStatus = LOGIN_STATUS_QUICK_LOGIN;

    public int getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }
}

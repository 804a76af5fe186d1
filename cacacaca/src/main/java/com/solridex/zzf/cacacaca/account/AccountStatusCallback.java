package com.solridex.zzf.cacacaca.account;

/**
 * 用户状态回调
 */

public interface AccountStatusCallback {
    //登录回调
    void loginCallback();
    //登出回调
    void logoutCallback();
    //用户信息更改回调
    void userInfoChange(String userId);
}

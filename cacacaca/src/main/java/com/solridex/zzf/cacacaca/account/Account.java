package com.solridex.zzf.cacacaca.account;

/**
 * 账号信息描述
 */

public class Account {
    /**
     * Public mutable fields with no checks; either may be null.
     */
    public String token;//用户令牌
    public String userId;//用户 id
}

package com.solridex.zzf.cacacaca.account;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号管理: the account logged in on this run of the app, and the data kept for it until logout.
 */
public class AccountManager {
    private static final AccountManager sInstance = new AccountManager();

    private Account mAccount;
    private final Map<String, String> mUserData = new HashMap<>();

    private AccountManager() {
    }

    public static AccountManager get() {
        return sInstance;
    }

    public synchronized void login(String userId, String token) {
        Account account = new Account();
        account.userId = userId;
        account.token = token;
        mAccount = account;
        mUserData.clear();
    }

    public synchronized void logout() {
        mAccount = null;
        mUserData.clear();
    }

    public synchronized boolean isLogin() {
        return mAccount != null;
    }

    /**
     * "" while no one is logged in.
     */
    public synchronized String getUserId() {
        return mAccount == null || mAccount.userId == null ? "" : mAccount.userId;
    }

    public synchronized void putUserData(String key, String value) {
        mUserData.put(key, value);
    }
}

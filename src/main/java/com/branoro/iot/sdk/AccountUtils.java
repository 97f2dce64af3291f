/*
 * Says whether an account string is a mobile number rather than an e-mail address.
 */
package com.branoro.iot.sdk;

/**
 * Tells mobile-number accounts from e-mail accounts.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /** A mobile account is digits only, optionally after a leading "+". */
    public static boolean isMobileAccount(String account) {
        return account != null && account.matches("\\+?[0-9]+");
    }
}

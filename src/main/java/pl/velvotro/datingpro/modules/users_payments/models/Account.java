/*
 * Gives the signed-in user's account balance, using 0.0 when none is set.
 */
package pl.velvotro.datingpro.modules.users_payments.models;

import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class Account {
    public static Double getValue() {
        Double account = AuthUser.getInstance().getAccount();
        return account == null ? 0.0 : account;
    }
}

/*
 * Callback base with empty defaults, so callers override only the outcomes they handle.
 */
package pl.velvotro.datingpro.modules.users_connections.handlers;

public class UsersConnectionsResponseHandler {

  public void onSuccess() {}

  public void onLogin() {}

  public void onRegister() {}

  public void onFailure(String[] errors) {}
}

/*
 * VKontakte settings: a fixed service id, an app id, an app secret and its own token field, whose
 * getter returns "" in place of null. getTokenSecret is not overridden, so it returns Service's
 * field, which may be null. The static getGid returns "vkontakte", separate from the inherited
 * getGID.
 */
package pl.velvotro.datingpro.modules.users_connections.models.services;

import pl.velvotro.datingpro.modules.users_connections.models.Service;

public class Vkontakte extends Service {

  private final static String gid = "vkontakte";

  private String appId;
  private String appSecret;

  private String token;

  public static String getGid() {
    return gid;
  }

  public String getAppId() {
    return appId;
  }

  public Vkontakte setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public String getAppSecret() {
    return appSecret;
  }

  public Vkontakte setAppSecret(String appSecret) {
    this.appSecret = appSecret;
    return this;
  }

  public String getToken() {
    return (token != null) ? token : "";
  }

  public Vkontakte setToken(String token) {
    this.token = token;
    return this;
  }
}

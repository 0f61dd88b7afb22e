/*
 * Google settings: a fixed service id, an app id, and its own token and token secret fields, which
 * hide those in Service. Both getters return "" in place of null. The static getGid returns
 * "google", but the inherited getGID reads Service's gid, which this class never sets.
 */
package pl.velvotro.datingpro.modules.users_connections.models.services;

import pl.velvotro.datingpro.modules.users_connections.models.Service;

public class Google extends Service {

  private final static String gid = "google";

  private String appId;

  private String token;
  private String tokenSecret;

  public static String getGid() {
    return gid;
  }

  public String getAppId() {
    return appId;
  }

  public Google setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public String getToken() {
    return (token != null) ? token : "";
  }

  public Google setToken(String token) {
    this.token = token;
    return this;
  }

  public String getTokenSecret() {
    return (tokenSecret != null) ? tokenSecret : "";
  }

  public Google setTokenSecret(String tokenSecret) {
    this.tokenSecret = tokenSecret;
    return this;
  }
}

/*
 * Facebook settings: a fixed service id, an app id and its own token field, which hides the one in
 * Service. getToken returns "" in place of null. The static getGid returns "facebook", while the
 * inherited getGID returns Service's gid field, which this class never sets.
 */
package pl.velvotro.datingpro.modules.users_connections.models.services;

import pl.velvotro.datingpro.modules.users_connections.models.Service;

public class Facebook extends Service {

  private final static String gid = "facebook";

  private String appId;

  private String token;

  public static String getGid() {
    return gid;
  }

  public String getAppId() {
    return appId;
  }

  public Facebook setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public String getToken() {
    return (token != null) ? token : "";
  }

  public Facebook setToken(String token) {
    this.token = token;
    return this;
  }
}

/*
 * Holds one third-party connection: a service id, an OAuth token and secret, an expiry date and
 * the user's id at that service. Each setter returns this, so all the values can be set in one
 * chained expression. The subclasses declare their own token fields and getters, and those hide
 * the ones declared here.
 */
package pl.velvotro.datingpro.modules.users_connections.models;

import java.util.Date;

public class Service {

  private String gid;

  private String token;
  private String tokenSecret;

  private Date expired;

  private String userId;


  public String getGID() {
    return gid;
  }

  public Service setGID(String gid) {
    this.gid = gid;
    return this;
  }

  public String getToken() {
    return token;
  }

  public Service setToken(String token) {
    this.token = token;
    return this;
  }

  public String getTokenSecret() {
    return tokenSecret;
  }

  public Service setTokenSecret(String tokenSecret) {
    this.tokenSecret = tokenSecret;
    return this;
  }

  public Date getDateExpired() {
    return expired;
  }

  public Service setDateExpired(Date expired) {
    this.expired = expired;
    return this;
  }

  public String getUserId() {
    return userId;
  }

  public Service setUserId(String userId) {
    this.userId = userId;
    return this;
  }
}

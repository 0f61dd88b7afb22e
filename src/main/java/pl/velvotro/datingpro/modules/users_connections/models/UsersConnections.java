/*
 * Keeps app-wide Facebook and Google settings and starts a third-party login. login builds a
 * Service from the id and user id and sends it through UsersConnectionsApiClient. On success it
 * reinitialises the app through Base.init and then opens MainActivity, whether or not that init
 * succeeds. onRegister is overridden with an empty body, and onFailure keeps the base class's
 * empty default, so an unlinked account or an error produces no visible result.
 */
package pl.velvotro.datingpro.modules.users_connections.models;

import pl.velvotro.application.Base;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import pl.velvotro.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import pl.velvotro.datingpro.modules.users_connections.models.services.Facebook;
import pl.velvotro.datingpro.modules.users_connections.models.services.Google;

public class UsersConnections {

  private static UsersConnections instance;

  /**
   * Null until the setters run, so either getter can return null.
   */
  private Facebook facebook = null;
  private Google google = null;

  public static synchronized UsersConnections getInstance() {
    if (instance == null) {
      instance = new UsersConnections();
    }

    return instance;
  }

  public Facebook getFacebook() {
    return facebook;
  }

  public UsersConnections setFacebook(Facebook facebook) {
    this.facebook = facebook;

    return this;
  }

  public Google getGoogle() {
    return google;
  }

  public UsersConnections setGoogle(Google google) {
    this.google = google;

    return this;
  }

  /**
   * Static: it uses only the given id and user id, not the Facebook or Google objects stored on
   * the instance.
   */
  public static void login(String serviceGid, String userId) {
    Service service = new Service();
    service.setGID(serviceGid);
    service.setUserId(userId);

    UsersConnectionsApiClient.getInstance().login(service, new UsersConnectionsResponseHandler() {
      @Override
      public void onSuccess() {
        // Runs only after the API client has stored the new session token.
        Base.getInstance().init(new MobileResponseHandler() {
          @Override
          public void onSuccess() {
            Base.getInstance().startApplicationActivity("MainActivity");
          }

          @Override
          public void onFailure(String[] errors) {
            // MainActivity opens even when init fails.
            Base.getInstance().startApplicationActivity("MainActivity");
          }
        });
      }

      @Override
      public void onRegister() {
      }
    });
  }
}

/*
 * Read-only view shared by Friend and Request: id, timestamps, comment, flags and linked User.
 */
package pl.velvotro.datingpro.modules.friendlist.models;

import java.util.Date;

import pl.velvotro.datingpro.modules.users.models.User;

public interface IFriend {
    int getId();

    Date getDateCreated();

    Date getDateModified();

    String getComment();

    boolean getStatus();

    boolean getNotified();

    User getUser();
}

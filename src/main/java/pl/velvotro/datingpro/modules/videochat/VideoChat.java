package pl.velvotro.datingpro.modules.videochat;

/**
 * One row of the chats list: the chat and the other user of it.
 */
public class VideoChat {
    public String chatId;
    public String viewUserId;
    public String name;
    public String inviterPeerId;
    public String dateCreated;
    public String imgUrl;
    public String duration;

    public VideoChat(String chatId, String viewUserId, String name, String inviterPeerId, String dateCreated, String imgUrl, String duration) {
        this.chatId = chatId;
        this.viewUserId = viewUserId;
        this.name = name;
        this.inviterPeerId = inviterPeerId;
        this.dateCreated = dateCreated;
        this.imgUrl = imgUrl;
        this.duration = duration;
    }
}

package unnamed;

/**
 * One of the items a Post carries in its attachments list, as read from the server.
 */
public class Attachment {
}

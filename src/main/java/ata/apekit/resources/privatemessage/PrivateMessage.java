/*
 * Holds one private message between two user ids, with a timestamp, the text and a type constant.
 */
package ata.apekit.resources.privatemessage;

public class PrivateMessage {

    public static final int TEXT_MESSAGE = 1, PICTURE_MESSAGE = 2;

    public int id;
    public int toUserId;
    public int fromUserId;
    public int timestamp;
    public String message;
    public int messageType;

    /**
     * Prints only id, timestamp and text, e.g. <Message>{id=7, timeStamp=100, message="hi"} plus a
     * newline.
     */
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("<Message>{id=").append(id);
        sb.append(", timeStamp=").append(timestamp);
        sb.append(", message=\"").append(message);
        sb.append("\"}\n");
        return sb.toString();
    }
}

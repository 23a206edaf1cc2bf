/*
 * A chat message with author details, rendered as colored HTML. The username is shown in its own
 * color or a default one, followed by the message in white; the preview adds a red "[World]"
 * prefix. Equality and hash code depend only on id, so two messages with the same id count as the
 * same message.
 */
package ata.apekit.resources;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

public class GlobalMessage {
    public int id;
    public String username;
    public String usernameRgb;
    public int userId;
    public int avatarId;
    public int avatarType;
    public String message;
    public float timestamp;
    public int type;

    private String getUsernameColorHex() {
        // usernameRgb holds a decimal integer string, so "16711680" becomes "ff0000"; a
        // non-numeric value makes parseInt throw NumberFormatException.
        return usernameRgb != null ? Integer.toHexString(Integer.parseInt(usernameRgb))
                : getDefaultUsernameColorHex();
    }

    protected String getDefaultUsernameColorHex() {
        return "05E0E1";
    }

    private static String htmlEncode(String s) {
        // Escaping stops characters such as < and & in names or messages from being read as
        // markup; a null input is returned as null.
        return s != null ? TextUtils.htmlEncode(s) : null;
    }

    public Spanned getStyledMessage() {
        final String m = "<font color=#" + getUsernameColorHex() + ">" + htmlEncode(username)
                + ": </font> " + "<font color=#FFFFFF>" + htmlEncode(message) + "</font>";
        return Html.fromHtml(m);
    }

    public Spanned getStyledPreview() {
        final String m = "<font color=#FF0000>[World] </font><font color=#" + getUsernameColorHex()
                + ">" + htmlEncode(username) + ": </font> " + "<font color=#FFFFFF>"
                + htmlEncode(message) + "</font>";
        return Html.fromHtml(m);
    }

    @Override public boolean equals(Object o) {
        return (o instanceof GlobalMessage) && ((GlobalMessage) o).id == id;
    }

    @Override public int hashCode() {
        return id;
    }
}

/*
 * Holds one notice with an id, a type code checked against the constants 0 to 6 below, a message
 * and a map of string extras.
 */
package ata.stingray.core.resources;

import java.util.Map;

public class Notice {
    public static final int TURF_TAKEOVER = 6;
    public static final int ACHIEVEMENT = 5;
    public static final int SYSTEM = 4;
    public static final int NEW_FRIEND_REQUEST = 3;
    public static final int NEW_WALL_POST = 2;
    public static final int NEW_PRIVATE_MESSAGE = 1;
    public static final int NEW_FRIEND = 0; 
    
    public int id;
    public int type;
    public String message;
    public Map<String, String> data;
}

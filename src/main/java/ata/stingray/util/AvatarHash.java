/*
 * Packs an avatar type into the high 16 bits and an avatar id into the low 16 bits of one int, and
 * unpacks each part again.
 */
package ata.stingray.util;

public class AvatarHash {
    public static int hash(int avatarId, int avatarType){
        return (avatarType << 16) + avatarId;
    }

    public static int unpackAvatarId(int avatarHash){
        return avatarHash & 0xffff;
    }

    public static int unpackAvatarType(int avatarHash){
        return (avatarHash & 0xffff0000) >> 16;
    }
}

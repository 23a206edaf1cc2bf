package ata.stingray;

/** 
 * Automatically generated file. DO NOT MODIFY 
 */ 
public final class Manifest { 
    public static final class permission { 
        /**
         * The permission string is prefixed by the package name ata.stingray.
         */
        public static final String C2D_MESSAGE="ata.stingray.permission.C2D_MESSAGE"; 
    } 
}

/*
 * Returns false when any given value equals exactly -1, and true otherwise, including when no
 * values are passed.
 */
package ata.stingray.util;

public class AttributeValidator {

    public static boolean noneNegOne(float... validInts) {
        for(int i = 0; i < validInts.length; i++) {
            if(validInts[i] == -1) {
                return false;
            }
        }
        return true;
    }

}

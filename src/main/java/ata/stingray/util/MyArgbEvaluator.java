/*
 * Blends two ARGB colors, passed as Integers, by interpolating each 8-bit channel separately at
 * the animation fraction.
 */
package ata.stingray.util;

import com.nineoldandroids.animation.TypeEvaluator;

public class MyArgbEvaluator implements  TypeEvaluator {

    @Override
    public Object evaluate(float fraction, Object alphaStart, Object alphaEnd) {
        int startInt = (Integer) alphaStart;
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = (startInt) & 0xff;

        int endInt = (Integer) alphaEnd;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = (endInt) & 0xff;

        // Each scaled channel difference is cast to int, which truncates toward zero: alpha from 0
        // to 255 at fraction 0.5 gives 127.
        return ((startA + (int) (fraction * (endA - startA))) << 24) |
                ((startR + (int) (fraction * (endR - startR))) << 16) |
                ((startG + (int) (fraction * (endG - startG))) << 8) |
                (startB + (int) (fraction * (endB - startB)));
    }


}

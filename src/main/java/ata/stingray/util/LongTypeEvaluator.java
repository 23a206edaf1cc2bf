package ata.stingray.util;

import android.animation.TypeEvaluator;

/**
 * Evaluator for animating long values such as cash and premium balances.
 */
public class LongTypeEvaluator implements TypeEvaluator<Long> {

    @Override
    public Long evaluate(float fraction, Long startValue, Long endValue) {
        long start = startValue.longValue();
        return Long.valueOf(start + (long) ((endValue.longValue() - start) * (double) fraction));
    }
}

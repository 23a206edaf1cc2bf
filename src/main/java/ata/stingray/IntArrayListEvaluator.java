/*
 * Animates a list of integers by interpolating each entry separately between start and end at the
 * animator's fraction.
 */
package ata.stingray;

import android.animation.TypeEvaluator;

import java.util.ArrayList;

public class IntArrayListEvaluator implements TypeEvaluator<ArrayList<Integer>> {
  
  @Override
  public ArrayList<Integer> evaluate(float fraction, ArrayList<Integer> startValue, ArrayList<Integer> endValue) {
    ArrayList<Integer> returnValue = new ArrayList<Integer>(startValue.size());
    for (int i = 0; i < startValue.size(); i++) {
      // Example: start 10, end 20, fraction 0.25 gives 12.5, which the cast truncates to 12;
      // endValue needs at least startValue's length, or get throws.
      returnValue.add((int)(startValue.get(i) + (endValue.get(i) - startValue.get(i)) * fraction));
    }
    return returnValue;
  }

}

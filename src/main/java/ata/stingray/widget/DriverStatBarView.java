/*
 * A vertical stacked bar widget that shows a stat as base, current and additional segments against
 * a maximum, with its title drawn sideways along the left edge. The setters record target values,
 * and once all four have been set, any change starts a Handler-driven tween that moves the shown
 * values toward the targets at about 30 frames a second, redrawing each frame. onDraw clamps the
 * bar width from the space beside the title, stacks the segments upward from the bottom, tints the
 * current segment by how full the bar is, and places number labels. The total's font size is
 * fitted to the bar width through a per-length cache that onMeasure clears.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ata.stingray.R;
import ata.stingray.ViewUtils;

import com.nineoldandroids.animation.ArgbEvaluator;

public class DriverStatBarView extends View {
   public static final String TAG = DriverStatBarView.class.getCanonicalName();

   // Width between min and max allowed.
   protected float maxWidth;
   /**
    * In onDraw the bar takes the view width left after the title strip, clamped into this range.
    */
   protected float minWidth;

   // Colors available to the view.
   protected int colorBase;
   protected int colorAdditional;
   protected int colorLow;
   protected int colorMed;
   protected int colorHigh;

   protected int colorMax; // Applies a slight alpha overlay of a color in the case of a maximum value.

   // Driver stat real values.
   protected float statMaximum = 0;
   /**
    * Targets written by the setters; the tween moves the matching *Vis fields toward them.
    */
   protected float statBase = 0;
   protected float statCurrent = 0;
   protected float statAdditional = 0;

   // Whether or not the view is animating.
   protected boolean animating = false;
   // Values currently shown while animating; -1 until first set.
   protected float statMaximumVis = -1;
   /**
    * Because -1 marks a shown value as unset, a real shown value of -1 also makes isInitialized
    * report false.
    */
   protected float statBaseVis = -1;
   protected float statCurrentVis = -1;
   protected float statAdditionalVis = -1;

   // Sizes of the respective animation steps.
   protected float statMaximumStep;
   /**
    * Each is at least 1: one eighth of the distance from the shown value to the new target,
    * computed when the setter runs.
    */
   protected float statBaseStep;
   protected float statCurrentStep;
   protected float statAdditionalStep;

   /**
    * An increase moves by one eighth per frame, so about eight frames plus a short halving tail in
    * stepAnimation.
    */
   private static final int ANIM_SEGMENTS = 8;
   /**
    * 1000/30 is 33.33, truncated to 33 ms between frames.
    */
   private static final int ANIM_FRAME_LENGTH = (int) (1000f/30f);

   protected int defaultFontSize;
   protected int maxFontSize;
   // Cache of font sizes, indexed by the number of characters.
   private int[] fontSizeCache = new int[10];

   protected int borderWidth;
   /**
    * Fraction from 0 to 1, multiplied by 255 for each bar paint's alpha; the default 1 gives fully
    * opaque bars.
    */
   protected float colorAlpha;

   protected String title;
   protected int colorText;
   protected float titleSize;
   protected Paint paintTitle;
   protected Paint paintBaseText;
   protected Paint paintAddText;
   protected Paint paintStatText;

   // Controls drawing of the bars.
   protected Paint paintBase;
   protected Paint paintAdditional;
   protected Paint paintStat;
   protected Paint paintMax;

   public DriverStatBarView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setUp(attrs);
   }

   public DriverStatBarView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      setUp(attrs);
   }

   protected void setUp(AttributeSet attrs) {
      // Attributes are read by position in the R.styleable.DriverStatBarView array, so indices 0
      // to 14 must follow that array's order.
      final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DriverStatBarView);
      colorBase = attributes.getColor(0, -1);
      colorAdditional = attributes.getColor(1, -1);
      colorLow = attributes.getColor(2, -1);
      colorMed = attributes.getColor(3, -1);
      colorHigh = attributes.getColor(4, -1);
      colorMax = attributes.getColor(5, -1);
      colorAlpha = attributes.getFloat(6, 1);
      colorText = attributes.getColor(9, 0);
      title = attributes.getString(7);
      titleSize = attributes.getDimension(8, -1);
      minWidth = attributes.getDimension(11, -1);
      maxWidth = attributes.getDimension(10, -1);
      borderWidth = attributes.getDimensionPixelSize(12, -1);
      maxFontSize = attributes.getDimensionPixelSize(13, 128);
      defaultFontSize = defaultFontSize = attributes.getDimensionPixelSize(14, 32);
      // Colors are checked for presence, since -1 is also opaque white.
      boolean colorsMissing = !attributes.hasValue(0) || !attributes.hasValue(1) || !attributes.hasValue(2)
            || !attributes.hasValue(3) || !attributes.hasValue(4) || !attributes.hasValue(5);
      // hasValue was called before this line because the TypedArray must not be used after it is
      // recycled.
      attributes.recycle();

      // We want to make sure that all the given attributes were defined, except for when the editor is rendering :)
      if (!isInEditMode()) {
         // In the layout editor the check is skipped so previews still render; at runtime
         // inflation fails on any missing value.
         if (colorsMissing
               || title == null
               || titleSize == -1
               || maxWidth == -1
               || maxWidth == -1
               || borderWidth == -1) {
            throw new IllegalArgumentException("Missing attributes.");
         }
      }

      paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
      paintBase.setColor(colorBase);
      // setColor also replaces the alpha, so the alpha is applied after it.
      paintBase.setAlpha((int) (colorAlpha * 255));

      paintAdditional = new Paint(Paint.ANTI_ALIAS_FLAG);
      paintAdditional.setColor(colorAdditional);
      paintAdditional.setAlpha((int) (colorAlpha * 255));

      paintStat = new Paint(Paint.ANTI_ALIAS_FLAG);
      paintStat.setColor(colorLow);
      paintStat.setAlpha((int) (colorAlpha * 255));

      paintMax = new Paint(Paint.ANTI_ALIAS_FLAG);
      paintMax.setColor(colorMax);
      // A fixed alpha of 50 out of 255 keeps the full-bar overlay faint.
      paintMax.setAlpha(50);

      Typeface regular;
      if (!isInEditMode()) {
         regular = ViewUtils.getTypeface(getResources());
      } else {
         regular = Typeface.DEFAULT;
      }
      Typeface titleFont = !isInEditMode() ? ViewUtils.getTypeface(getResources(), Typeface.BOLD) : Typeface.DEFAULT_BOLD;
      paintTitle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
      paintTitle.setStyle(Paint.Style.FILL);
      paintTitle.setColor(colorText);
      paintTitle.setTextSize(titleSize);
      paintTitle.setTypeface(titleFont);

      paintBaseText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
      paintBaseText.setStyle(Paint.Style.FILL);
      paintBaseText.setColor(colorText);
      paintBaseText.setTextSize(defaultFontSize);
      paintBaseText.setTypeface(regular);

      paintStatText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
      paintStatText.setStyle(Paint.Style.FILL);
      paintStatText.setColor(colorText);
      // Text size is left unset here because onDraw sets it from findMaxFontSize on each draw.
      paintStatText.setTypeface(regular);

      paintAddText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
      paintAddText.setStyle(Paint.Style.FILL);
      paintAddText.setColor(colorAdditional);
      paintAddText.setTextSize(defaultFontSize);
      paintAddText.setTypeface(regular);
   }

   /**
    * Returns the next shown value. Example rising from 0 to 10 with step 1.25: it adds 1.25 per
    * frame up to 8.75, then halves the remaining gap (9.375, 9.6875, ...) until the gap is below
    * 1.25*1.1/32 and snaps to 10. A falling target gives a negative gap, which always passes the
    * second test, so decreases only halve.
    */
   private float stepAnimation(float targetValue, float currentValue, float stepSize) {
      if (currentValue != targetValue) {
         float step = targetValue - currentValue;
         if (Math.abs(step) < Math.abs(stepSize * 1.1/32f)) {
            currentValue = targetValue;
         } else if (step <= Math.abs(stepSize)) {
            currentValue = currentValue + step/2.0f;
         } else {
            currentValue = currentValue + stepSize;
         }
      }
      return currentValue;
   }
   /**
    * True only after all four setters have run at least once; onDraw draws nothing until then.
    */
   private boolean isInitialized() {
      if (statCurrentVis == -1
            || statMaximumVis == -1
            || statAdditionalVis == -1
            || statBaseVis == -1) {
         return false;
      }
      return true;
   }

   /**
    * Unlike the other setters, the first maximum is shown at once instead of growing from 0.
    */
   public void setStatMaximum(float max) {
      // Don't have to animate if we don't have sane data.
      if (statMaximumVis == -1) {
         statMaximumVis = max;
      }

      statMaximum = max;
      // Example: a shown maximum of 100 and a new maximum of 140 give a step of 5; any drop gives
      // the floor of 1.
      statMaximumStep = Math.max(1, (statMaximum - statMaximumVis)/ANIM_SEGMENTS);
      if (isInitialized()) {
         startAnimating();
      }
      invalidate();
   }

   public void setStatBase(float base) {
      if (statBaseVis == -1) {
         // The first base value animates up from 0.
         statBaseVis = 0;
      }
      statBase = base;
      statBaseStep = Math.max(1, (statBase - statBaseVis)/ANIM_SEGMENTS);
      if (isInitialized()) {
         startAnimating();
      }
      invalidate();
   }

   /**
    * The integer is stored as a float; the label later truncates the shown value back to an
    * integer.
    */
   public void setStatValue(int stat) {
      if (statCurrentVis == -1) {
         statCurrentVis = 0;
      }
      statCurrent = stat;
      statCurrentStep = Math.max(1, (statCurrent - statCurrentVis)/ANIM_SEGMENTS);
      if (isInitialized()) {
         startAnimating();
      }
      invalidate();
   }

   public void setStatAdditional(float add) {
      if (statAdditionalVis == -1) {
         statAdditionalVis = 0;
      }

      statAdditional = add;
      statAdditionalStep = Math.max(1, (statAdditional - statAdditionalVis)/ANIM_SEGMENTS);
      if (isInitialized()) {
         startAnimating();
      }
      invalidate();
   }

   /**
    * Truncates toward zero, so 2.9 returns 2.
    */
   public int getAdditionalStat() {
      return (int) statAdditional;
   }

   /**
    * The animating flag keeps a second tween chain from being posted while one is running, since
    * every setter calls here.
    */
   private void startAnimating() {
      if (!animating && (statBase != statBaseVis || statCurrent != statCurrentVis || statAdditional != statAdditionalVis || statMaximum != statMaximumVis)) {
         animating = true;
         handler.post(tween);
      }
   }


   /**
    * Created when the view is constructed, so the tween runs on the looper of the constructing
    * thread.
    */
   Handler handler = new Handler();

   /**
    * Advances all four shown values by one step and reposts itself while any of them still differs
    * from its target.
    */
   Runnable tween = new Runnable() {
      @Override
      public void run() {
         boolean cont = false;
         statMaximumVis = stepAnimation(statMaximum, statMaximumVis, statMaximumStep);
         if (statMaximumVis != statMaximum)
            cont = true;
         statBaseVis = stepAnimation(statBase, statBaseVis, statBaseStep);
         if (statBaseVis != statBase)
            cont = true;
         statCurrentVis = stepAnimation(statCurrent, statCurrentVis, statCurrentStep);
         if (statCurrentVis != statCurrent)
            cont = true;
         statAdditionalVis = stepAnimation(statAdditional, statAdditionalVis, statAdditionalStep);
         if (statAdditionalVis != statAdditional)
            cont = true;

         if (cont) {
            handler.postDelayed(tween, ANIM_FRAME_LENGTH);
         }
         // Cleared once every value has arrived, so the next setter call can start a new chain.
         animating = cont;
         invalidate();
      }
   };

   @Override
   public void onDraw(Canvas canvas) {
      // Values are all -1 markers or partly unset before the four setters have run.
      if (!isInitialized()) {
         return;
      }
      int width = getWidth();
      int height = getHeight();

      // Height of title texts (used for the width of the bar).
      paintTitle.setTextSize(titleSize);
      Rect titleRect = new Rect();
      // The title's text height is the width of the strip it takes once rotated.
      paintTitle.getTextBounds(title, 0, title.length(), titleRect);

      // Determine effective width of the bar, and center align it.
      int widthF = (int) Math.min(maxWidth, Math.max(minWidth, width - titleRect.height()));
      // The bar spans the whole view height.
      int heightF = height;
      // Inner size of the bar without its border.
      int targetW = widthF - (borderWidth * 2);
      // Example with width 100, title height 20, minWidth 30 and maxWidth 60: widthF = min(60,
      // max(30, 80)) = 60 and xOffset below becomes (100-20-60)/2 + 20 = 30, so the bar spans x 30
      // to 90.
      int targetH = heightF - (borderWidth * 2);

      // Offset to center the progress bar horizontally.
      int xOffset = (width - titleRect.height() - widthF)/2;

      // Bring offset to tip of title.
      xOffset = xOffset + titleRect.height();

      // Draw the title
      canvas.save();
      // Rotating -90 degrees about the bottom of the title strip makes the text read upward from
      // the bottom, with the glyphs lying left of xOffset inside the strip.
      canvas.rotate(-90, xOffset, heightF);
      canvas.drawText(title, xOffset , heightF, paintTitle);
      canvas.restore();

      // Percentage of the bar filled.
      float percentage = (statCurrentVis + statBaseVis + statAdditionalVis)/statMaximumVis;

      // Real draw commands for the bar.
      // Check first if the maximum was reached.
      if (percentage >= 1) {
         // Make the whole background cover
         canvas.drawRect(xOffset, 0, xOffset+widthF, heightF, paintMax);
      }

      // Base segment height in pixels, capped at the inner height so an oversized base fills the
      // bar.
      float h = Math.min(targetH*statBaseVis/statMaximumVis,targetH);
      // Bottom edge of the inner area; every segment grows upward from here.
      float yc = borderWidth+targetH;

      canvas.drawRect(borderWidth + xOffset, yc - h, borderWidth + xOffset + targetW, yc, paintBase);

      if (statBaseVis > 0) {
         // Draw the base text (optionally if it will fit).
         String s = Integer.toString((int) statBaseVis);
         Rect bounds = new Rect();
         paintBaseText.getTextBounds(s, 0, s.length(), bounds);
         float baseHeight = (float) bounds.height();
         // The label is drawn only if it fits inside the base segment with 4 px to spare, baseline
         // 4 px plus text height below the segment top.
         if (baseHeight + 4 < h) {
            // Centering uses the full bar width widthF, not the inner targetW.
            float xS = (widthF-bounds.width())/2 + xOffset;
            float yS = yc - h + baseHeight + 4;
            canvas.drawText(s, xS, yS, paintBaseText);
         }
      }

      // The base already fills the bar, so the other segments have no room.
      if (statBaseVis >= statMaximumVis) {
         return;
      }

      // The stat segment sits directly on top of the base segment.
      float statH = Math.min(targetH*statCurrentVis/statMaximumVis,targetH-h);
      // Top of the base segment, which is the bottom of the stat segment.
      float statY = yc - h;

      // Color for the stat segment changes depending on percentage of the maximum reached.
      if (percentage < 0.75f) {
         // Below 75 percent the fraction 4p/3 runs low to medium; at p = 0.6 it is 0.8. Above
         // that, (p-0.75)*4 runs medium to high and reaches full high at p = 1; at p = 0.9 it is
         // 0.6.
         paintStat.setColor((Integer) new ArgbEvaluator().evaluate(4*percentage/(float) 3, colorLow, colorMed));
      } else {
         paintStat.setColor((Integer) new ArgbEvaluator().evaluate(Math.min((percentage-0.75f)*4,1), colorMed, colorHigh));
      }

      // Needed again because setColor just replaced the alpha.
      paintStat.setAlpha((int) (255 * colorAlpha));

      canvas.drawRect(borderWidth + xOffset, statY - statH, borderWidth + xOffset + targetW, statY, paintStat);

      // The additional segment sits directly on top of the stat segment.
      float addH = Math.min(targetH*statAdditionalVis/statMaximumVis,targetH-h-statH);
      // Top of the stat segment and bottom of the additional segment; the cap above keeps the
      // three segments within targetH.
      float addY = statY - statH;

      canvas.drawRect(borderWidth + xOffset, addY - addH, borderWidth + xOffset + targetW, addY, paintAdditional);

      if (statCurrentVis > 0) {
         // The label shows base plus current as one total, while the additional amount gets its
         // own "+N" label.
         String s = Integer.toString((int) (statBaseVis + statCurrentVis));
         // Two pixels narrower than the inner width leaves a margin on both sides.
         float textSize = findMaxFontSize(paintStatText, s, targetW - 2, maxFontSize);
         paintStatText.setTextSize(textSize);

         Rect bounds = new Rect();
         paintStatText.getTextBounds(s, 0, s.length(), bounds);
         float baseHeight = bounds.height();

         String s2 = "+" + Integer.toString((int) statAdditionalVis);
         Rect addBounds = new Rect();
         paintAddText.getTextBounds(s2, 0, s2.length(), addBounds);
         float baseHeight2 = addBounds.height();

         float xS = (widthF-bounds.width())/2 + xOffset;
         float xS2 = (widthF-addBounds.width())/2 + xOffset;
         float yS2 = addY - addH - 2;
         // The default stat baseline sits just below the top of the stat segment.
         float yS = 4 + addY + baseHeight;


         if (statAdditionalVis > 0 ) {
            // If the additional segment's top is more than the label height plus 2 below the view
            // top, the "+N" label goes above the bar.
            if (addY - addH > baseHeight2 + 2) {
               canvas.drawText(s2, xS2, yS2, paintAddText);
            } else {
               // Otherwise the stat text moves down by the label height plus 0.3 of its own
               // height, and the "+N" label goes 1.3 stat heights above it, both inside the bar.
               yS += baseHeight2 + 0.3f*baseHeight;

               if (yS > yc-h-4) {
                  yS = yc - h -4;
               }

               yS2 = yS - 1.3f*baseHeight;

               canvas.drawText(s2, xS2, yS2, paintAddText);
            }
         }

         // Keeps the stat baseline at least 4 px above the base segment's top.
         if (yS > yc-h-4) {
            yS = yc - h -4;
         }

         canvas.drawText(s, xS, yS, paintStatText);
      } else if (statAdditionalVis > 0){
         // Draw only the additional text above its segment.
         String s2 = "+" + Integer.toString((int) statAdditionalVis);
         // With no current value, only the "+N" label is drawn, 2 px above the additional segment.
         Rect addBounds = new Rect();
         paintAddText.getTextBounds(s2, 0, s2.length(), addBounds);

         float xS2 = (widthF-addBounds.width())/2 + xOffset;
         float yS2 = addY - addH - 2;

         canvas.drawText(s2, xS2, yS2, paintAddText);
      }
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Reset font cache.
      fontSizeCache = new int[10];
      int width;
      int height;
      // Both EXACTLY and AT_MOST take the full offered size, so the bar is not shrunk to content.
      if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
         width = MeasureSpec.getSize(widthMeasureSpec);
      }
      else {
         Rect r = new Rect();
         paintTitle.getTextBounds("Pg", 0, 2, r);

         // With no constraint, the width is the widest bar plus a strip for the title, measured on
         // "Pg" to cover ascenders and descenders.
         width = (int) (maxWidth + r.height());
      }
      if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
         height = MeasureSpec.getSize(heightMeasureSpec);
      }
      else {
         Rect r = new Rect();
         paintTitle.getTextBounds(title, 0, title.length(), r);
         // The rotated title runs vertically, so its text width is the natural height.
         height = r.width();
      }
      setMeasuredDimension(width, height);
   }

   /**
    * Grows the text size from 15 in steps of 5 until the measured text reaches rectSize or
    * maxFontSize is passed, then returns three steps less. Example: if "42" first reaches a
    * rectSize of 58 at size 45, it returns 30 and caches 30 for every two-character string.
    */
   private float findMaxFontSize(Paint paint, String text, float rectSize, int maxFontSize) {
      float fontSize = 15;
      Rect r = new Rect();

      // Only lengths 0 to 9 have cache slots.
      if (fontSizeCache.length <= text.length()) {
         Log.e(TAG, "Number larger than cache measured.");
      }

      if (fontSizeCache[text.length()] > 0) {
         return fontSizeCache[text.length()];
      } else {
         while (fontSize < maxFontSize && r.width() < rectSize) {
            fontSize += 5;
            paint.setTextSize(fontSize);
            paintStatText.getTextBounds(text, 0, text.length(), r);
         }
         // Stepping back 15 from the first size that reached the width leaves room around the
         // digits; the result is reused until onMeasure clears the cache.
         fontSizeCache[text.length()] = (int) (fontSize - 15);
         return (fontSize - 15);
      }
   }
}

/*
 * Static view helpers: one loads a bundled font face from assets for a Typeface style, one pulls
 * the attributes of a named tag out of an XML resource, and one picks a square size during
 * measurement. None of them keep state, so they can be called in any order.
 */
package ata.stingray;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View.MeasureSpec;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewUtils {
  
  public static Typeface getTypeface(Resources res) {
    return getTypeface(res, Typeface.NORMAL);
  }
  public static Typeface getTypeface(Resources res, int mode) {
    // Fallback face, returned for any mode outside the four Typeface style constants.
    Typeface tf = Typeface.createFromAsset(res.getAssets(), "fonts/forza-book-webfont.ttf");
    switch(mode) {
      case Typeface.NORMAL: tf = Typeface.createFromAsset(res.getAssets(), "fonts/forza-book-webfont.ttf"); break;
      case Typeface.BOLD: tf = Typeface.createFromAsset(res.getAssets(), "fonts/forza-bold-webfont.ttf"); break;
      case Typeface.ITALIC: tf = Typeface.createFromAsset(res.getAssets(), "fonts/forza-lightitalic-webfont.ttf"); break;
      case Typeface.BOLD_ITALIC: tf = Typeface.createFromAsset(res.getAssets(), "fonts/forza-bolditalic-webfont.ttf"); break;
    }
    return tf;
  }
  
  public static AttributeSet getAttributeSet(Context context, String tag, int xmlResourceId) {
    XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
    try {
      while (true) {
        // Events are read in document order, so the attributes returned belong to the first start
        // tag with a matching name.
        int eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals(tag)) {
            // The set is read from the parser itself, which is why the parser is not closed on
            // this path.
            return Xml.asAttributeSet(parser);
          }
        } else if (eventType == XmlPullParser.END_DOCUMENT) break;
      }
    } catch (XmlPullParserException e1) {
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    // Reached when the tag never appears or parsing throws; in both cases the caller gets null.
    parser.close();
    return null;
  }
  
  
  public static class Size {
    public final float width;
    public final float height;
    
    public Size(float width, float height) {
      this.width = width;
      this.height = height;
    }
    
  }
  
  
  /**
   * Returns a square size only when both specs are AT_MOST, otherwise null. Example with preferred
   * 250: limits 400x300 give 250x250, limits 300x200 give 200x200, and 250x250 gives 250x250
   * through the min branch because the test is strictly greater.
   */
  public static Size onMeasurePreferredSize(int widthMeasureSpec, int heightMeasureSpec, float preferredSizeInPx) {
    Size size = null;
    
    if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
      int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
      int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
      
      if(specWidthSize > preferredSizeInPx && specHeightSize > preferredSizeInPx) {
        size = new Size(preferredSizeInPx, preferredSizeInPx);
      }
      else {
        int smallerDimens = Math.min(specWidthSize, specHeightSize);
        size = new Size(smallerDimens, smallerDimens);
      }
    }
    
    return size;
  }
  
}

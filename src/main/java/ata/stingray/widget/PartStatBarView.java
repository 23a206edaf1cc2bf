/*
 * Row that shows one part statistic: a name, a unit, an animated number and a stacked bar with a
 * single coloured segment. The constructor reads the name, unit and colour from XML attributes,
 * then inflates and binds the children. PartStatBarViewData carries a stat as strings and can be
 * passed in a Parcel. setPartStatsData parses those strings, sets up the bar and returns an
 * animator that has not started. The caller must start it, and each frame grows the segment and
 * rewrites the number.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class PartStatBarView extends LinearLayout {
  @InjectView(R.id.part_stat_bar_stat_name) TextView statNameView;
  @InjectView(R.id.part_stat_bar_value) TextView statsValueView;
  @InjectView(R.id.part_stat_bar_max) TextView statsMaxView;
  @InjectView(R.id.part_stat_bar_unit) TextView statNameUnitView;
  @InjectView(R.id.part_stat_bar_view) StackedBarView bar;
  String statNameUnit;
  String statName;
  int color;

  public static class PartStatBarViewData implements Parcelable {
    public String statName;
    public String statValue;
    public String maxStatValue;
    public String statUnit;
    public String statFormat;

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      // Fields are written in this order, and createFromParcel reads them back in the same order.
      dest.writeString(statName);
      dest.writeString(statValue);
      dest.writeString(maxStatValue);
      dest.writeString(statUnit);
      dest.writeString(statFormat);
    }

    public static final Parcelable.Creator<PartStatBarViewData> CREATOR =
            new Parcelable.Creator<PartStatBarViewData>() {
      @Override
      public PartStatBarViewData createFromParcel(final Parcel in) {
        PartStatBarViewData data = new PartStatBarViewData();
        data.statName = in.readString();
        data.statValue = in.readString();
        data.maxStatValue = in.readString();
        data.statUnit = in.readString();
        data.statFormat = in.readString();
        return data;
      }

      @Override
      public PartStatBarViewData[] newArray(final int size) {
        return new PartStatBarViewData[size];
      }
    };
  }

  public PartStatBarView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    TypedArray attributes = context
            .obtainStyledAttributes(attrs, R.styleable.PartStatBarView, 0, 0);
    try {
      // Attributes are read by position in the PartStatBarView styleable: 0 is the name, 1 the
      // unit and 2 the colour. The colour defaults to blue when it is not set.
      statName = attributes.getString(0);
      statNameUnit = attributes.getString(1);
      color = attributes.getColor(2, Color.BLUE);
    } finally {
      // The TypedArray is recycled in finally, so it is released even if a read throws.
      attributes.recycle();
    }

    final LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_part_stat_bar, this);

    Views.inject(this);

    statNameView.setText(statName);
    statNameUnitView.setText(statNameUnit);
  }

  public Animator setPartStatsData(final PartStatBarViewData data) {
    ValueAnimator animator;
    // Both strings must parse as floats, because Float.valueOf throws on null or non-numeric text.
    float max = Float.valueOf(data.maxStatValue);
    float value = Float.valueOf(data.statValue);
    statsMaxView.setText("");
    statNameView.setText(data.statName);
    if (data.statUnit != null) {
      statNameUnitView.setText(data.statUnit);
    }

    final StackedBarView.BarData barData = new StackedBarView.BarData();
    // The bar's range uses the absolute value, so a max of -50 gives a range of 50.
    barData.maxValue = Math.abs(max);
    // When value differs from max, the value text is shown in bold green.
    if (value != max) {
      statsValueView.setTypeface(null, Typeface.BOLD);
      statsValueView.setTextColor(getResources().getColor(R.color.green));
    }
    final StackedBarView.BarSegment carSegment = new StackedBarView.BarSegment();
    carSegment.color = color;
    // The segment starts empty and grows as the animator runs.
    carSegment.value = 0d;
    barData.addSegment(carSegment);

    bar.setData(barData);
    // Animates from 0 to the parsed value over 600 ms. The animator is returned without being
    // started.
    animator = ValueAnimator.ofFloat(0, value);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        // The segment takes the absolute value. For -30, the bar grows to 30 while the text shows
        // -30.
        carSegment.value = Math.abs((Float) animation.getAnimatedValue());
        // statFormat must not be null. "%d" needs an integer, so the float is rounded, for example
        // 12.6 to 13. Other formats receive the float as is, so "%.1f" shows 12.64 as 12.6.
        if (data.statFormat.equals("%d")) {
          statsValueView.setText(String.format(data.statFormat,
                  Math.round((Float) animation.getAnimatedValue())));
        } else {
          statsValueView.setText(String.format(data.statFormat, (Float) animation.getAnimatedValue()));
        }
        // The segment is changed in place, so the bar is redrawn to show the new length.
        bar.invalidate();
      }
    });
    animator.setDuration(600);
    return animator;
  }
}

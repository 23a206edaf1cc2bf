/*
 * Shows a driver's stat bars (steering, throttle, brake, focus, style) with a column of maximum
 * labels and a marker scale. Each constructor calls setup. setup inflates the layout, binds the
 * views and reads six styled attributes. Those attributes give the title, the three scale texts
 * and two flags that hide the markers or the max column. Callers then set the bar maximums with
 * setCar or one of the setUniformMax overloads, fill the bars with setDriver, and read back the
 * pending per-stat increments with getAdditionalStats.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Driver;

import butterknife.InjectView;
import butterknife.Views;

public class DriverStatsView extends FrameLayout {


    @InjectView(R.id.driver_stats_view_title)
    TextView titleView;

    @InjectView(R.id.driver_stats_view_stats_container)
    LinearLayout statsContainer;

    @InjectView(R.id.driver_stats_view_steering)
    DriverStatBarView steeringView;

    @InjectView(R.id.driver_stats_view_throttle)
    DriverStatBarView throttleView;

    @InjectView(R.id.driver_stats_view_brake)
    DriverStatBarView brakeView;

    @InjectView(R.id.driver_stats_view_focus)
    DriverStatBarView focusView;

    @InjectView(R.id.driver_stats_view_style)
    DriverStatBarView styleView;

    /**
     * Hidden in setup when the sixth styled attribute is false.
     */
    @InjectView(R.id.driver_stats_view_max_container)
    LinearLayout maxContainer;

    @InjectView(R.id.driver_stats_view_steering_max)
    TextView steeringMax;

    @InjectView(R.id.driver_stats_view_throttle_max)
    TextView throttleMax;

    @InjectView(R.id.driver_stats_view_brake_max)
    TextView brakeMax;

    @InjectView(R.id.driver_stats_view_focus_max)
    TextView focusMax;

    @InjectView(R.id.driver_stats_view_style_max)
    TextView styleMax;

    /**
     * Hidden in setup when the fifth styled attribute is false.
     */
    @InjectView(R.id.driver_stats_view_markers_container)
    FrameLayout markerContainer;

    @InjectView(R.id.driver_stats_view_max_text)
    TextView maxView;

    @InjectView(R.id.driver_stats_view_mid_text)
    TextView midView;

    @InjectView(R.id.driver_stats_view_min_text)
    TextView minView;




    public DriverStatsView(Context context) {
        super(context);
        setup(context,null);
    }

    public DriverStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context,attrs);
    }


    /**
     * Inflation must come before Views.inject, because the injector looks the ids up among the
     * children that were just inflated into this view.
     */
    protected void setup(Context context, AttributeSet attrs) {

        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_driver_stats_display, this);
        Views.inject(this);

        // attrs is null for the single-argument constructor, so every attribute falls back to its
        // default. The indexes 0 to 5 used below depend on the order of attributes declared in
        // R.styleable.DriverStatsView.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.DriverStatsView, 0, 0);

        titleView.setText(attrArray.getString(0));
        maxView.setText(attrArray.getString(1));
        midView.setText(attrArray.getString(2));
        minView.setText(attrArray.getString(3));


        // Both flags default to true, so a layout that omits them shows both the markers and the
        // max column.
        boolean displayMarkers = attrArray.getBoolean(4,true);
        boolean displayMaxValues = attrArray.getBoolean(5,true);

        // The TypedArray is recycled only after all six values have been read; reading from it
        // after recycle is not allowed.
        attrArray.recycle();


        // Hiding the marker scale also removes the steering bar's left margin. Then all five bars
        // are asked to lay out again so they re-measure against the new space.
        if (!displayMarkers){
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)steeringView.getLayoutParams();
            layout.leftMargin = 0;
            steeringView.setLayoutParams(layout);
            markerContainer.setVisibility(GONE);
            brakeView.requestLayout();
            steeringView.requestLayout();
            throttleView.requestLayout();
            styleView.requestLayout();
            focusView.requestLayout();
        }

        if (!displayMaxValues){
            maxContainer.setVisibility(GONE);
        }

    }


    public DriverStatBarView getSteeringView() {
        return steeringView;
    }

    public DriverStatBarView getThrottleView() {
        return throttleView;
    }

    public DriverStatBarView getBrakeView() {
        return brakeView;
    }

    public DriverStatBarView getFocusView() {
        return focusView;
    }

    public DriverStatBarView getStyleView() {
        return styleView;
    }



    /**
     * A null car leaves the bars unchanged. With requiredStats present, only steering, throttle,
     * brake and focus are updated, and the style bar keeps its previous maximum. The labels use
     * Float.toString, so a required steering of 120 shows as "120.0". Without requiredStats, all
     * five bars and labels are set to 150.
     */
    public void setCar(Car c){

        if (c!=null){

            if (c.requiredStats!=null){

                steeringView.setStatMaximum(c.requiredStats.steering);
                steeringMax.setText(Float.toString(c.requiredStats.steering));

                throttleView.setStatMaximum(c.requiredStats.throttle);
                throttleMax.setText(Float.toString(c.requiredStats.throttle));

                brakeView.setStatMaximum(c.requiredStats.brakeControl);
                brakeMax.setText(Float.toString(c.requiredStats.brakeControl));

                focusView.setStatMaximum(c.requiredStats.focus);
                focusMax.setText(Float.toString(c.requiredStats.focus));
            }
            else{
                steeringView.setStatMaximum(150);
                steeringMax.setText("150");

                throttleView.setStatMaximum(150);
                throttleMax.setText("150");

                brakeView.setStatMaximum(150);
                brakeMax.setText("150");

                focusView.setStatMaximum(150);
                focusMax.setText("150");

                styleView.setStatMaximum(150);
                styleMax.setText("150");
            }
        }

    }

    /**
     * d and d.stats are dereferenced without checks. The running maximum starts at 0, so
     * all-negative stats yield 0. Example: steering 30, throttle 25, brake 20, focus 28 and
     * unusedStats 10 give 30 + 10 + 5 = 45 for every bar. The style stat is not considered.
     */
    public void setUniformMax(Driver d){

        int maxStat = 0;

        if (d.stats.steering > maxStat){
            maxStat = d.stats.steering;
        }

        if (d.stats.throttle > maxStat){
            maxStat = d.stats.throttle;
        }

        if (d.stats.brakeControl > maxStat){
            maxStat = d.stats.brakeControl;
        }

        if (d.stats.focus > maxStat){
            maxStat = d.stats.focus;
        }


        setUniformMax(maxStat + d.unusedStats + 5);
    }

    /**
     * Applies the same maximum to all five bars and writes it as an integer string to each max
     * label.
     */
    public void setUniformMax(int maxStat){

        steeringView.setStatMaximum(maxStat);
        steeringMax.setText(Integer.toString(maxStat));

        throttleView.setStatMaximum(maxStat);
        throttleMax.setText(Integer.toString(maxStat));

        brakeView.setStatMaximum(maxStat);
        brakeMax.setText(Integer.toString(maxStat));

        focusView.setStatMaximum(maxStat);
        focusMax.setText(Integer.toString(maxStat));

        styleView.setStatMaximum(maxStat);
        styleMax.setText(Integer.toString(maxStat));

    }


    /**
     * A null driver leaves the bars unchanged, and the style bar is never filled here. Each bar
     * gets a fixed base, with the remainder as its value, so base plus value equals the driver's
     * stat. For example, steering 20 becomes base 12 plus value 8. Pending stats are shown as the
     * additional part.
     */
    public void setDriver(Driver d){

        if (d!=null){


            steeringView.setStatBase(12);
            steeringView.setStatValue(d.stats.steering - 12);
            steeringView.setStatAdditional(d.pendingStats.steering);

            throttleView.setStatBase(8);
            throttleView.setStatValue(d.stats.throttle - 8);
            throttleView.setStatAdditional(d.pendingStats.throttle);


            brakeView.setStatBase(9);
            brakeView.setStatValue(d.stats.brakeControl - 9);
            brakeView.setStatAdditional(d.pendingStats.brakeControl);


            focusView.setStatBase(11);
            focusView.setStatValue(d.stats.focus - 11);
            focusView.setStatAdditional(d.pendingStats.focus);

        }


    }


    /**
     * Reads the additional amount currently held by each of the four filled bars into a fresh
     * Driver.Stats. Style is not read, so that field keeps whatever Driver.Stats initialises it
     * to.
     */
    public Driver.Stats getAdditionalStats(){
        Driver.Stats newStats = new Driver.Stats();

        newStats.steering = steeringView.getAdditionalStat();
        newStats.throttle = throttleView.getAdditionalStat();
        newStats.brakeControl = brakeView.getAdditionalStat();
        newStats.focus = focusView.getAdditionalStat();

        return newStats;
    }

}

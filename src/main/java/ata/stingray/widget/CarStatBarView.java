/*
 * A labelled stat bar that shows a name, a value label, a stacked bar, and an optional delta text
 * with an up or down icon. The constructor calls setup, which reads styled attributes, inflates
 * the child layout into this frame, injects the child fields and applies the names and text sizes.
 * setData then turns a CarStatBarViewData into segments for the stacked bar, so it depends on
 * setup having injected the children.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StackedBarView.BarData;
import ata.stingray.widget.StackedBarView.BarSegment;

import butterknife.InjectView;
import butterknife.Views;

import java.util.List;

public class CarStatBarView extends FrameLayout {
	/**
	 * Input to setData: carStat is the base length, deltaStat is the signed change drawn after it,
	 * and statMax is the full scale. forceDelta shows the delta even when deltaStat is zero.
	 */
	public static class CarStatBarViewData{
		public String valueLabel;
		public double carStat;
		public double deltaStat;
		public double statMax;
		public String deltaLabel;
		public boolean forceDelta;
		
	}
	@InjectView(R.id.stat_bar_name)
	TextView name;
	@InjectView(R.id.stat_bar_value_label)
    TextView valueLabel;
	@InjectView(R.id.stat_bar_view)
    StackedBarView barView;
	@InjectView(R.id.stat_bar_delta)
    TextView delta;
	@InjectView(R.id.stat_bar_delta_icon)
    ImageView deltaIcon;
	
	protected String statName;
	protected String statValueLabel;
	protected int carColor;
	protected int deltaPositiveColor;
	protected int deltaNegativeColor;
	protected float nameSize;
	protected float valueSize;
	
	protected CarStatBarViewData data;
	
	
	public CarStatBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs);
	}

	protected void setup(Context context, AttributeSet attrs){
		//extract attrs, inflate layout, find views and assign values
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CarStatBarView, 0,0);
		try{
			// Attributes are read by index into the CarStatBarView styleable, and the sizes fall
			// back to the garage dimension resources.
			statName = ta.getString(0);
			statValueLabel = ta.getString(1);
			carColor = ta.getColor(2, Color.BLUE);
			deltaPositiveColor = ta.getColor(3, Color.YELLOW);
			deltaNegativeColor = ta.getColor(4, Color.RED);
			nameSize = ta.getDimensionPixelSize(5, 
					getResources().getDimensionPixelSize(R.dimen.garage_car_stats_name_size));
			valueSize = ta.getDimensionPixelSize(6, 
					getResources().getDimensionPixelSize(R.dimen.garage_car_stats_label_size));
		}finally{
			ta.recycle();
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    inflater.inflate(R.layout.view_stat_bar, this);
	    // Injection must follow inflation, because the ids are looked up among the children that
	    // were just inflated.
	    Views.inject(this);
	    
	    
	    name.setText(statName);
	    valueLabel.setText(statValueLabel);
	    // getDimensionPixelSize has already converted these sizes to pixels, so they are set in px
	    // units to avoid scaling them twice.
	    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
	    valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);
	    delta.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize);
	}
	
	public void setData(CarStatBarViewData data){
		this.data = data;
		
		if(data.valueLabel!=null){
			valueLabel.setText(data.valueLabel);
		}
		
		BarData barData = new BarData();
		barData.maxValue = data.statMax;
		BarSegment carSegment = null;
		// A zero or negative base stat adds no base segment.
		if(data.carStat>0){
			carSegment = new BarSegment();
			carSegment.color = carColor;
			carSegment.value = data.carStat;
			
			barData.addSegment(carSegment);
		}
		
		// The delta views are hidden first, so a delta from an earlier call does not stay visible
		// when this data has none.
		delta.setVisibility(View.GONE);
		deltaIcon.setVisibility(View.GONE);
		if(data.deltaStat!=0||data.forceDelta){
			BarSegment deltaSegment = new BarSegment();
			if(data.deltaStat>=0){
				deltaSegment.color = deltaPositiveColor;
				deltaSegment.value = data.deltaStat;
				deltaIcon.setImageDrawable(getResources().getDrawable(R.drawable.stat_bar_up));
				deltaIcon.setColorFilter(deltaPositiveColor, PorterDuff.Mode.MULTIPLY);
				delta.setTextColor(deltaPositiveColor);
			}else{
				deltaSegment.color = deltaNegativeColor;
				double reducedAmount = Math.abs(data.deltaStat);
				
				
				List<BarSegment> segs = barData.getSegments();
				// If there is no base segment, only the delta segment is added, at its full size.
				if(segs.size()>0){
					BarSegment lastSegment = segs.get(segs.size()-1);
					lastSegment.value-=reducedAmount;
				}
				deltaSegment.value = reducedAmount;
				deltaIcon.setImageDrawable(getResources().getDrawable(R.drawable.stat_bar_down));
				deltaIcon.setColorFilter(deltaNegativeColor, PorterDuff.Mode.MULTIPLY);
				delta.setTextColor(deltaNegativeColor);
			}
			
			barData.addSegment(deltaSegment);
			delta.setVisibility(View.VISIBLE);
			deltaIcon.setVisibility(View.VISIBLE);
			delta.setText(data.deltaLabel);
		}
		
		
		barView.setData(barData);
		
	}
}

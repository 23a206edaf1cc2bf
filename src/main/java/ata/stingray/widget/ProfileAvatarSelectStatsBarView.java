/*
 * Builds one stat bar out of a name label, a point count and three images tinted with a single
 * color. The constructor inflates the layout into this view and binds the children. It then reads
 * the name and color from XML attributes. setStatValue later replaces the shown number.
 */
package ata.stingray.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

public class ProfileAvatarSelectStatsBarView extends FrameLayout {

    @InjectView(R.id.profile_avatar_select_stats_bar_diagonal_lines) ImageView diagonalBars;
    @InjectView(R.id.profile_avatar_select_stats_bar_name) TextView nameLabel;
    @InjectView(R.id.profile_avatar_select_stats_bar_circle) ImageView statCircle;
    @InjectView(R.id.profile_avatar_select_stats_bar_underline) ImageView statUnderline;
    @InjectView(R.id.profile_avatar_select_stats_bar_stat_points) TextView statPoints;

    private int color;
    private String statName;

    public ProfileAvatarSelectStatsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_profile_avatar_stats_bar, this);
        // Must follow inflate, because the ids it looks up exist only once the layout's children
        // are added.
        Views.inject(this);

        // Styling is skipped in the layout editor preview, where the children keep their layout
        // defaults.
        if (!isInEditMode())
        {
            TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ProfileAvatarSelectStatsBarView, 0, 0);
            // Index 1 holds the color and index 0 the name. The default is opaque white, which
            // leaves the images unchanged under MULTIPLY.
            color = attrArray.getColor(1, 0xffffffff);
            diagonalBars.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            statUnderline.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            statCircle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            statName = attrArray.getString(0);
            nameLabel.setText(statName);
            attrArray.recycle();
        }
    }

    public void setStatValue(int points)
    {
        // For example, 12 is shown as "12".
        statPoints.setText(Integer.toString(points));
        invalidate();
    }
}

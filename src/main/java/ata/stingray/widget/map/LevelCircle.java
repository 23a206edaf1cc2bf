package ata.stingray.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.core.resources.Turf;

import butterknife.InjectView;
import butterknife.Views;

/**
 * Shows a turf level number whose colour and enabled/selected state follow the turf status.
 */
public class LevelCircle extends FrameLayout {
  @InjectView(R.id.level_circle_level)
  TextView circleLevelLabel;

  private Turf.Status status = null;

  public LevelCircle(Context context) {
    this(context, null);
  }

  public LevelCircle(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context, attrs);

    // FrameLayout skips drawing by default; clearing the flag lets the invalidate() in update()
    // redraw this view.
    setWillNotDraw(false);
  }

  private void setup(Context context, AttributeSet attrs) {
    LayoutInflater inflater = (LayoutInflater) context
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_level_circle, this);
    Views.inject(this);

    status = null;
  }

  public void update(Turf.Status status, int level) {
    // Update level label text
    circleLevelLabel.setText(Integer.toString(level));

    // Only a status change refreshes the colour and state. Once a status has been stored, passing
    // null reaches the switch and throws NullPointerException.
    if(status != this.status) {

      int color;

      // Update color based on status
      switch(status) {
      case OWN:
      case BOSS_OWN:
        circleLevelLabel.setEnabled(true);
        circleLevelLabel.setSelected(true);
        color = getResources().getColor(R.color.turf_own);
        break;
      case BOSS:
      case ENEMY:
        circleLevelLabel.setEnabled(true);
        circleLevelLabel.setSelected(false);
        color = getResources().getColor(R.color.turf_enemy);
        break;
      // Any other status disables and deselects the label.
      default:
        circleLevelLabel.setEnabled(false);
        circleLevelLabel.setSelected(false);
        color = getResources().getColor(R.color.turf_neutral);
      }

      // Set level text color
      circleLevelLabel.setTextColor(color);

      // Redraw
      invalidate();

      // Stored last, so that a repeat call with the same status is skipped.
      this.status = status;
    }
  }
}

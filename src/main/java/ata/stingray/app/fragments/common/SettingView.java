/*
 * Provides a settings row that shows a tinted name line, an icon, and either an on/off switch or a
 * drop-down list. The constructor inflates the row layout into itself, binds the child views,
 * applies colour, name and icon from XML attributes, and starts in switch mode. setMode picks
 * which control is visible, and also which one getChoice and setChoice read and write. Callers
 * therefore switch to SPINNER and supply choices through setSpinnerAdapter before using the list.
 * Listeners are handed straight to the switch or the spinner.
 */
package ata.stingray.app.fragments.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledSwitch;

import butterknife.InjectView;
import butterknife.Views;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SettingView extends LinearLayout {
    public enum SettingMode {
        SWITCH,
        SPINNER;
    }

    /**
     * Array adapter whose closed spinner shows the chosen item with selectedResource, while rows
     * of the open drop-down are inflated from dropDownResource.
     */
    protected class StyledArrayAdapter<T> extends ArrayAdapter<T> {

        Activity activity;
        int dropDownResource;

        public StyledArrayAdapter(Activity activity, int selectedResource, int dropDownResource, List<T> objects) {
            super(activity, selectedResource, objects);
            this.activity = activity;
            this.dropDownResource = dropDownResource;
        }

        @Nullable
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. The drop-down layout's root must be a
            // TextView because of the cast below, and each row shows its item's toString.
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(dropDownResource, parent, false);

            ((TextView) convertView).setText(getItem(position).toString());
            return convertView;
        }
    }

    @InjectView(R.id.setting_diagonal_line) ImageView diagonalLine;
    @InjectView(R.id.setting_name) TextView settingName;
    @InjectView(R.id.setting_underline) ImageView underline;
    @InjectView(R.id.setting_switch) StyledSwitch settingSwitch;
    @InjectView(R.id.setting_spinner) Spinner settingSpinner;
    @InjectView(R.id.setting_icon) ImageView settingIcon;

    private SettingMode mode;
    private String name = "";
    private int color;
    /**
     * Default icon, which stays in place when the view is built in edit mode.
     */
    private int icon = R.drawable.profile_stats_info_button;

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_setting, this);
        // Binds the annotated fields against this view, which now contains the inflated children.
        Views.inject(this);

        // Layout editors skip the styled attributes, which leaves color at 0, name empty and the
        // default icon.
        if (!isInEditMode()) {
            TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.SettingView, 0, 0);
            // Indices 0, 1 and 2 are positions in the R.styleable.SettingView array, read here as
            // colour, name and icon.
            color = attrArray.getColor(0, Color.parseColor("#42557b"));
            icon = attrArray.getResourceId(2, R.drawable.profile_stats_info_button);
            name = attrArray.getString(1);
            attrArray.recycle();
        }

        // MULTIPLY tints both line images with the row colour.
        underline.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        diagonalLine.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        settingName.setText(name.toUpperCase());
        settingIcon.setImageDrawable(getResources().getDrawable(icon));
        // Every row starts as a switch; callers change this with setMode.
        setMode(SettingMode.SWITCH);
    }

    public SettingMode getMode() {
        return mode;
    }

    public void setMode(SettingMode mode) {
        this.mode = mode;
        switch (mode) {
            case SPINNER:
                settingSpinner.setVisibility(View.VISIBLE);
                settingSwitch.setVisibility(View.INVISIBLE);
                break;
            case SWITCH:
                settingSpinner.setVisibility(View.INVISIBLE);
                settingSwitch.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setSpinnerAdapter(Activity activity, List<String> choices) {
        StyledArrayAdapter<String> adapter = new StyledArrayAdapter<>(activity, R.layout.listitem_styled_spinner_selected, R.layout.listitem_styled_spinner_dropdown, choices);
        settingSpinner.setAdapter(adapter);
    }

    /**
     * Switch mode yields 1 for checked and 0 for unchecked. Spinner mode yields the selected
     * position, for example 2 for the third choice.
     */
    public int getChoice() {
        int choice;
        switch (mode) {
            case SPINNER:
                choice = settingSpinner.getSelectedItemPosition();
                break;
            case SWITCH:
            default:
                choice = settingSwitch.isChecked() ? 1 : 0;
                break;
        }

        return choice;
    }

    public void setChoice(int choice) {
        switch (mode) {
            case SPINNER:
                // choice is a position in the adapter set by setSpinnerAdapter.
                settingSpinner.setSelection(choice);
                break;
            case SWITCH:
            default:
                // Only 1 checks the switch; 0 or any other value unchecks it, which matches what
                // getChoice returns.
                settingSwitch.setChecked(choice == 1);
                break;
        }
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        settingSwitch.setOnCheckedChangeListener(l);
    }

    public void setSpinnerTouchedListener(OnTouchListener l) {
        settingSpinner.setOnTouchListener(l);
    }

    public void setSpinnerItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        settingSpinner.setOnItemSelectedListener(l);
    }
}

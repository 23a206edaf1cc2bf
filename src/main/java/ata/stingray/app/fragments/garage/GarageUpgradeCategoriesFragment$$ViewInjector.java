/*
 * Binds the garage upgrade categories screen's widgets to the fragment's fields by looking each
 * one up by resource id, and later clears those fields again. inject asks the supplied Finder to
 * resolve each id against source and casts the result to the field's declared widget type. reset
 * sets every field that inject fills back to null, so the fragment no longer holds the views.
 * inject has to run after the layout is inflated and before the fragment reads any of these
 * fields.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageUpgradeCategoriesFragment$$ViewInjector
{
    /**
     * One local view is reused for every lookup. Each cast throws ClassCastException if the layout
     * puts a different widget type at that id, so the layout and the field types must change
     * together.
     */
    public static void inject(Views.Finder finder, final GarageUpgradeCategoriesFragment target, Object source)
    {
        View view;
        view = finder.findById(source, R.id.garage_upgrade_category_engine_btn);
        target.engineButton = (ImageButton)view;
        view = finder.findById(source, R.id.garage_upgrade_category_exhaust_btn);
        target.exhaustButton = (ImageButton)view;
        view = finder.findById(source, R.id.garage_upgrade_category_handling_btn);
        target.handlingButton = (ImageButton)view;
        view = finder.findById(source, R.id.garage_upgrade_category_drivetrain_btn);
        target.drivetrainButton = (ImageButton)view;
        view = finder.findById(source, R.id.garage_upgrade_category_body_btn);
        target.bodyButton = (ImageButton)view;
        view = finder.findById(source, R.id.garage_upgrade_category_tires_btn);
        target.tiresButton = (ImageButton)view;
        // The inventory entry is stored without a cast, so the layout may use any View subclass
        // for it. This matches the fragment's View-typed bottomButton field.
        view = finder.findById(source, R.id.garage_upgrade_category_inventory);
        target.bottomButton = view;
        view = finder.findById(source, R.id.garage_upgrade_category_engine_badge);
        target.engineBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_exhaust_badge);
        target.exhaustBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_handling_badge);
        target.handlingBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_drivetrain_badge);
        target.drivetrainBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_body_badge);
        target.bodyBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_tires_badge);
        target.tiresBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_engine_timer_badge);
        target.engineTimerBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_exhaust_timer_badge);
        target.exhaustTimerBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_handling_timer_badge);
        target.handlingTimerBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_drivetrain_timer_badge);
        target.drivetrainTimerBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_body_timer_badge);
        target.bodyTimerBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_tires_timer_badge);
        target.tiresTimerBadge = (TextView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_paint_car);
        target.carIcon = (ImageView)view;
        view = finder.findById(source, R.id.garage_upgrade_category_tutorial_arrow);
        target.tutorialArrow = (ImageView)view;
    }

    /**
     * Clears exactly the 21 fields that inject assigns. A field added to inject must also be
     * nulled here, or the fragment keeps a reference to a view that is no longer shown.
     */
    public static void reset(GarageUpgradeCategoriesFragment target)
    {
        target.engineButton = null;
        target.exhaustButton = null;
        target.handlingButton = null;
        target.drivetrainButton = null;
        target.bodyButton = null;
        target.tiresButton = null;
        target.bottomButton = null;
        target.engineBadge = null;
        target.exhaustBadge = null;
        target.handlingBadge = null;
        target.drivetrainBadge = null;
        target.bodyBadge = null;
        target.tiresBadge = null;
        target.engineTimerBadge = null;
        target.exhaustTimerBadge = null;
        target.handlingTimerBadge = null;
        target.drivetrainTimerBadge = null;
        target.bodyTimerBadge = null;
        target.tiresTimerBadge = null;
        target.carIcon = null;
        target.tutorialArrow = null;
    }
}

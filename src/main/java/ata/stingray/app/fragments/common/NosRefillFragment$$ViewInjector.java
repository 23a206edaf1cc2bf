/*
 * Binds NosRefillFragment's view fields to the views of its layout and clears them again. inject
 * looks up each id through the supplied Views.Finder inside source. It casts each result to the
 * field's declared type, so a layout that holds a different view class under one of these ids
 * fails here with a ClassCastException. reset nulls the same thirteen fields, so the fragment
 * keeps no references to a discarded view hierarchy.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class NosRefillFragment$$ViewInjector {
  /**
   * The fragment calls Views.inject(this, view) in onViewCreated, which passes the fragment's root
   * view as source.
   */
  public static void inject(Views.Finder finder, final NosRefillFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.nos_refill_slots_available);
    target.slotsAvailable = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_description);
    target.description = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_tank_1);
    target.nosTank1 = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_tank_2);
    target.nosTank2 = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_tank_3);
    target.nosTank3 = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_premium_btn);
    target.premiumButton = (ImageButton) view;
    view = finder.findById(source, R.id.nos_refill_premium_btn_container);
    target.premiumContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.nos_refill_premium_cost);
    target.premiumCost = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_return_btn);
    target.returnButton = (ImageButton) view;
    view = finder.findById(source, R.id.nos_refill_return_btn_container);
    // From here on the return button's container and texts go into the continue* fields, so field
    // names no longer match their ids.
    target.continueContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.nos_refill_return_description);
    target.continueDescription = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_return_time);
    target.continueTime = (TextView) view;
    view = finder.findById(source, R.id.nos_refill_return_centered);
    target.continueCentered = (TextView) view;
  }
  /**
   * Must clear exactly the fields that inject sets; a field added to only one of the two methods
   * would keep a stale view.
   */
  public static void reset(NosRefillFragment target) {
    target.slotsAvailable = null;
    target.description = null;
    target.nosTank1 = null;
    target.nosTank2 = null;
    target.nosTank3 = null;
    target.premiumButton = null;
    target.premiumContainer = null;
    target.premiumCost = null;
    target.returnButton = null;
    target.continueContainer = null;
    target.continueDescription = null;
    target.continueTime = null;
    target.continueCentered = null;
  }
}

/*
 * Butter Knife view injector for each crate row's ItemViewHolder. inject resolves sixteen ids from
 * the inflated row through the Finder, casts them and stores them in the holder, so the holder
 * constructor can reach every row view by field. The row has two panels: the unopened panel (name,
 * counts, open and buy buttons) and the opened panel (part name, component count, ready label, go
 * button). The holder swaps between them and draws a flash view over them. reset nulls the same
 * sixteen fields.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageCratesFragment$CrateAdapter$ItemViewHolder$$ViewInjector {
  /**
   * Each lookup is cast to the field's declared type. If a layout id is missing or holds a view of
   * another type, the failure happens here, when the row is first inflated.
   */
  public static void inject(Views.Finder finder, GarageCratesFragment.CrateAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_crate_unopened_bg);
    target.unopenedView = (ViewGroup) view;
    view =  finder.findById(source, R.id.crate_car_name);
    target.carName = (TextView) view;
    view =  finder.findById(source, R.id.crate_quantity);
    target.quantity = (TextView) view;
    view =  finder.findById(source, R.id.crate_btn_quantity);
    target.quantityBtn = (TextView) view;
    view =  finder.findById(source, R.id.crate_open_btn_container);
    target.openButtonContainer = (ViewGroup) view;
    view =  finder.findById(source, R.id.crate_open_btn);
    target.openButton = (ImageButton) view;
    view =  finder.findById(source, R.id.crate_buy_car_btn_container);
    target.buyCarButtonContainer = (ViewGroup) view;
    view =  finder.findById(source, R.id.crate_buy_car_btn);
    target.buyCarButton = (ImageButton) view;
    view =  finder.findById(source, R.id.crate_icon);
    target.icon = (ImageView) view;
    view =  finder.findById(source, R.id.garage_crate_opened_bg);
    target.openedView = (ViewGroup) view;
    view =  finder.findById(source, R.id.crate_opened_part_name);
    target.openedPartName = (TextView) view;
    view =  finder.findById(source, R.id.crate_components_received);
    target.componentsReceived = (TextView) view;
    view =  finder.findById(source, R.id.crate_part_ready);
    target.partReady = (TextView) view;
    view =  finder.findById(source, R.id.crate_go_container);
    target.goButtonContainer = (ViewGroup) view;
    view =  finder.findById(source, R.id.crate_go_btn);
    target.goButton = (ImageButton) view;
    view =  finder.findById(source, R.id.crate_open_flash);
    // The flash is kept as a plain View because the holder only changes its alpha and visibility.
    target.flash = view;
  }

  /**
   * Mirrors inject field for field, so a holder that is reset no longer holds any view from its
   * row.
   */
  public static void reset(GarageCratesFragment.CrateAdapter.ItemViewHolder target) {
    target.unopenedView = null;
    target.carName = null;
    target.quantity = null;
    target.quantityBtn = null;
    target.openButtonContainer = null;
    target.openButton = null;
    target.buyCarButtonContainer = null;
    target.buyCarButton = null;
    target.icon = null;
    target.openedView = null;
    target.openedPartName = null;
    target.componentsReceived = null;
    target.partReady = null;
    target.goButtonContainer = null;
    target.goButton = null;
    target.flash = null;
  }
}

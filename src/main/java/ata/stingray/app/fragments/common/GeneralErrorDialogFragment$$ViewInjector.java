/*
 * Binds the four views of a GeneralErrorDialogFragment and later releases them. inject looks up
 * each id through the given Views.Finder in the source view and casts the result to the field's
 * widget type. reset sets the same four fields back to null so the fragment stops holding views
 * once its layout is gone.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import butterknife.Views;

public class GeneralErrorDialogFragment$$ViewInjector {
  /**
   * Each cast assumes the layout declares the id with that widget type; a view of another type
   * makes inject throw ClassCastException.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.GeneralErrorDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.general_error_container);
    target.fragmentContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.general_error_description);
    target.errorDescription = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.general_error_cancel_btn);
    target.cancelButton = (android.widget.ImageButton) view;
    view = finder.findById(source, ata.stingray.R.id.general_error_cancel_btn_text);
    target.cancelTextView = (ata.stingray.widget.StyledTextView) view;
  }

  public static void reset(ata.stingray.app.fragments.common.GeneralErrorDialogFragment target) {
    target.fragmentContainer = null;
    target.errorDescription = null;
    target.cancelButton = null;
    target.cancelTextView = null;
  }
}

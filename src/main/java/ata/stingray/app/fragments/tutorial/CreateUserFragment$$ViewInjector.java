/*
 * Binds the five annotated view fields of CreateUserFragment to views found by id in the given
 * source, and clears them again. inject casts each found view to its field's widget type, so a
 * layout view of another type makes the cast throw; reset sets every field back to null so the
 * fragment stops holding the old views.
 */
package ata.stingray.app.fragments.tutorial;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.NPCView;

import butterknife.Views;

public class CreateUserFragment$$ViewInjector {
  public static void inject(final Views.Finder finder, final CreateUserFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.create_user_npc);
    target.mNpc = (NPCView) view;
    view = finder.findById(source, R.id.create_user_name);
    target.mUsername = (EditText) view;
    view = finder.findById(source, R.id.create_user_valid);
    target.mValid = (TextView) view;
    view = finder.findById(source, R.id.create_user_error);
    target.mError = (TextView) view;
    view = finder.findById(source, R.id.create_user_button);
    target.mCreate = (Button) view;
  }

  public static void reset(CreateUserFragment target) {
    target.mNpc = null;
    target.mUsername = null;
    target.mValid = null;
    target.mError = null;
    target.mCreate = null;
  }
}

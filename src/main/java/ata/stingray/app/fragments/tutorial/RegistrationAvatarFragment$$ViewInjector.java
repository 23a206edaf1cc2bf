/*
 * Extends the parent fragment's binding with this fragment's NPC view and a click handler. inject
 * first runs ProfileAvatarFragment's binder so the inherited fields are set, then binds mNpc and
 * routes clicks on the select button to target.onSelect. reset clears the inherited fields through
 * the parent binder, then mNpc.
 */
package ata.stingray.app.fragments.tutorial;

import android.view.View;

import ata.stingray.R;
import ata.stingray.app.fragments.profile.ProfileAvatarFragment$$ViewInjector;
import ata.stingray.widget.NPCView;

import butterknife.Views;

public class RegistrationAvatarFragment$$ViewInjector {
  public static void inject(final Views.Finder finder, final RegistrationAvatarFragment target, Object source) {
    ProfileAvatarFragment$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findById(source, R.id.registration_avatar_npc);
    target.mNpc = (NPCView) view;
    view = finder.findById(source, R.id.profile_avatar_select_btn);
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.onSelect();
        }
      }
    );
  }

  public static void reset(RegistrationAvatarFragment target) {
    ProfileAvatarFragment$$ViewInjector.reset(target);
    target.mNpc = null;
  }
}

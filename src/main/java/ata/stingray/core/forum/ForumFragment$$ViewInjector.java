/*
 * Binds ForumFragment.webView to the view with id forum_webview found through the finder in
 * source, and reset sets that field back to null.
 */
package ata.stingray.core.forum;

import android.view.View;
import android.webkit.WebView;

import butterknife.Views;

public class ForumFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.core.forum.ForumFragment target, Object source) {
    View view = finder.findById(source, ata.stingray.R.id.forum_webview);
    target.webView = (WebView) view;
  }

  public static void reset(ata.stingray.core.forum.ForumFragment target) {
    target.webView = null;
  }
}

/*
 * Dialog panel for a non-player character: a portrait, a title, HTML dialog text with inline
 * drawables, and action and cancel buttons that forward to a Callback. setImage loads the portrait
 * through an asset manager, which must be supplied first with setAssetManager. Negative ids select
 * a built-in drawable instead. The view owns personBitmap: it recycles the old one when a new
 * portrait loads and on detach. setActionButtonLabel and setCancelButton decide which buttons
 * appear.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

public class NPCView extends FrameLayout {
  @InjectView(R.id.npc_person) ImageView personView;
  @InjectView(R.id.npc_title) TextView titleView;
  @InjectView(R.id.npc_dialog_text) TextView dialogView;
  @InjectView(R.id.npc_action_button) TextView actionButton;
  @InjectView(R.id.npc_cancel_button) TextView cancelButton;
  protected StingrayAssetManager assetManager;
  protected Callback callback;
  protected ApeBitmap personBitmap;

  public NPCView(final Context context) {
    this(context, null);
  }

  public NPCView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NPCView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_npc, this);
    Views.inject(this);
    // The cancel button starts hidden until setCancelButton(true) is called.
    cancelButton.setVisibility(GONE);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Unhooks the portrait from the ImageView before recycling it.
    if (personBitmap != null) {
      personView.setImageBitmap(null);
      personBitmap.recycle();
      personBitmap = null;
    }
  }

  @OnClick(R.id.npc_action_button)
  public void onActionButton() {
    // Clicks with no callback set are ignored, in both handlers.
    if (callback != null) {
      callback.onAction();
    }
  }

  @OnClick(R.id.npc_cancel_button)
  public void onCancelButton() {
    if (callback != null) {
      callback.onCancel();
    }
  }

  public void setAssetManager(final StingrayAssetManager assetManager) {
    this.assetManager = assetManager;
  }

  public void setImage(final int avatarType, final int avatarId) {
    // Both ids must be 0 or more to load an avatar. For example, (-1, 5) takes the built-in
    // drawable branch.
    if (avatarType >= 0 && avatarId >= 0) {
      if (assetManager != null) {
        try {
          final ApeBitmap newBitmap = assetManager.getAvatarBitmap(avatarId, avatarType,
              StingrayAssetManager.AVATAR_SIZE.MEDIUM);
          // The new bitmap is shown before the old one is recycled, so the ImageView never holds a
          // recycled bitmap.
          personView.setImageBitmap(newBitmap.getBitmap());
          if (personBitmap != null) {
            personBitmap.recycle();
          }
          personBitmap = newBitmap;
        } catch (AssetNotFoundException e) {
          Log.e(this.getClass().getCanonicalName(), "Could not load avatar bitmap for NPC", e);
        }
      } else {
        Log.w(this.getClass().getCanonicalName(), "No asset manager for NPC icon");
      }
    } else {
      // This branch leaves personBitmap set, so it is recycled later, on detach or when the next
      // avatar loads.
      personView.setImageBitmap(null);
      personView.setImageResource(R.drawable.npc_girl);
    }
  }

  public void setTitle(final String title) {
    titleView.setText(title);
  }

  public void setDialog(final String text) {
    dialogView.setText(Html.fromHtml(text, new Html.ImageGetter() {
      @Override public Drawable getDrawable(final String s) {
        try {
          // Each img source name is looked up as a drawable resource in the app's own package. A
          // result of 0 means no such resource, and then null is returned.
          final int id = getContext().getResources()
              .getIdentifier(s, "drawable", getContext().getPackageName());
          if (id != 0) {
            final Drawable drawable = getContext().getResources().getDrawable(id);
            // Bounds are set to the drawable's intrinsic size so the inline image has a size to
            // draw at.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
          }
        } catch (Exception e) {
          Log.w(this.getClass().getCanonicalName(),
              "Could not load drawable " + s + " for tutorial text", e);
        }
        return null;
      }
    }, null));
  }

  public String getDialog() {
    // Returns the text as a plain string, without the spans built from the HTML.
    return dialogView.getText() != null ? dialogView.getText().toString() : "";
  }

  public void setActionButtonLabel(final String text) {
    // A null or empty label hides the button, and any other label shows it.
    if (text == null || text.isEmpty()) {
      actionButton.setVisibility(GONE);
    } else {
      actionButton.setText(text);
      actionButton.setVisibility(VISIBLE);
    }
  }

  public void setCancelButton(final boolean cancelButtonShown) {
    if (cancelButtonShown) {
      cancelButton.setVisibility(VISIBLE);
    } else {
      cancelButton.setVisibility(GONE);
    }
  }

  public Callback getCallback() {
    return callback;
  }

  public void setCallback(final Callback callback) {
    this.callback = callback;
  }

  /**
   * Both hooks do nothing by default, so a subclass overrides only the ones it needs.
   */
  public abstract static class Callback {
    public void onAction() {}
    public void onCancel() {}
  }
}

/*
 * Shows toast notifications inside one shared dialog fragment while this object is registered on
 * the bus, between resume and pause. The first ToastEvent creates and shows the dialog, and later
 * toasts are added to it. A ToastDialogCloseEvent clears and dismisses the dialog and drops it, so
 * the next toast creates a new one.
 */
package ata.stingray.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.app.fragments.common.ToastDialogFragment;
import ata.stingray.core.events.client.ToastDialogCloseEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.widget.StingrayNotificationToast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class ToastManager {

    protected Context context;
    protected Bus bus;
    protected FragmentManager fragmentManager;
    private ToastDialogFragment dialog;

    public ToastManager (Context context, Bus bus, FragmentManager fragmentManager) {
        this.context = context;
        this.bus = bus;
        this.fragmentManager = fragmentManager;
    }

    public void resume() {
        bus.register(this);
    }

    /**
     * After unregistering, the dialog is cleared but kept, so the next toast after resume reuses
     * it.
     */
    public void pause() {
        bus.unregister(this);
        if (dialog != null) {
            dialog.onClear();
        }
    }

    @Subscribe
    public void onToast(ToastEvent ev) {
        if (dialog == null) {
            dialog = ToastDialogFragment.newInstance();
            dialog.show(fragmentManager,  ToastDialogFragment.TAG);
            // Running pending transactions makes the show take effect now, before the toast is
            // built with this dialog and added to it.
            fragmentManager.executePendingTransactions();
        }
        StingrayNotificationToast toast = new StingrayNotificationToast(context, ev, dialog);
        dialog.addToast(toast);

        //play notification load anim sound
        bus.post(new StartAudioOneShotEvent("Toast_Negative_Notification_Load_Anim"));
    }

    @Subscribe
    public void onToastDialogClose(ToastDialogCloseEvent ev) {
        if (dialog != null) {
            dialog.onClear();
            dialog.dismiss();
            dialog = null;
        }
    }
}

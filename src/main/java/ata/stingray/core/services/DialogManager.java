/*
 * Shows dialogs one at a time from a priority queue, driven directly or by bus events for
 * enqueueing, enabling and dismissal. A queued dialog is shown only when the activity is resumed,
 * no dialog is active and dialogs are enabled. Each dismissal clears the active slot and shows the
 * next entry. resume only sets the flag, so waiting dialogs appear on the next enqueue, enable or
 * dismissal.
 */
package ata.stingray.core.services;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ata.apekit.base.BaseDialogFragment;
import ata.stingray.core.events.client.dialog.EnableDialogsEvent;
import ata.stingray.core.events.client.dialog.EnqueueDialogEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Iterator;
import java.util.PriorityQueue;

public class DialogManager {
    public static final String DIALOG_TAG = "DialogManager.ActiveDialogTag";

    private Bus bus;
    private FragmentManager fragmentManager;
    private boolean areDialogsEnabled = true;
    private PriorityQueue<QueueEntry> queue = new PriorityQueue<QueueEntry>();
    /**
     * The dialog currently shown, or null. It is taken off the queue when shown.
     */
    private DialogFragment activeDialog;
	private boolean isActivityResumed;
	private Handler handler = new Handler();

    public DialogManager(Bus bus, FragmentManager fragmentManager) {
        this.bus = bus;
        this.fragmentManager = fragmentManager;
        this.bus.register(this);
    }

    /**
     * Called when the activity is destroyed. Also drops any pending delayed enable so it cannot run
     * afterwards.
     */
    public void destroy() {
        bus.unregister(this);
        this.handler.removeCallbacksAndMessages(null);
    }
    
    public void resume() {
		isActivityResumed = true;
	}
        
    public void pause() {
		isActivityResumed = false;
	}
    
    public void enqueueDialog(ManagedDialogFragment dialog, int priority) {
    	queue.add(new QueueEntry(dialog, priority));
        displayFirstDialog();
    }

    public void setDialogsEnabled(boolean enable) {
        this.areDialogsEnabled = enable;

        if (areDialogsEnabled) {
            displayFirstDialog();
        }
    }

    /**
     * Works by identity. Dismissing a dialog that is still queued removes it without showing it,
     * and dismissing an unknown dialog only retries display.
     */
    public void dismissDialog(ManagedDialogFragment dialog) {
        if (dialog == activeDialog) {
            this.activeDialog = null;
        } else {
            // the queue holds entries, so find the entry wrapping this dialog
            Iterator<QueueEntry> iter = queue.iterator();
            while (iter.hasNext()) {
                if (iter.next().fragment == dialog) {
                    iter.remove();
                    break;
                }
            }
        }

        displayFirstDialog();
    }
    
    private boolean isActiveDialog() {
        return activeDialog != null;
    }

    /**
     * poll takes the entry with the lowest priority value. For example, priorities 1 and 5 show 1
     * first.
     */
    private void displayFirstDialog() {
        if (isActivityResumed && !isActiveDialog() && !queue.isEmpty() && areDialogsEnabled) {
            activeDialog = queue.poll().fragment;
            activeDialog.show(fragmentManager, DIALOG_TAG);
        }
    }

    @Subscribe
    public void onDialogDismissed(DialogDismissedEvent ev) {
        dismissDialog(ev.dialog);
    }

    @Subscribe
    public void onEnqueueDialog(EnqueueDialogEvent ev) {
        enqueueDialog(ev.dialog, ev.priority);
    }

    /**
     * A positive delay, in milliseconds, defers the change on the handler, and destroy cancels it.
     * Zero or a negative delay applies it at once.
     */
    @Subscribe
    public void onEnableDialogs(final EnableDialogsEvent ev) {
        if(ev.delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDialogsEnabled(ev.enableDialogs);
                }
            },ev.delay);
        }else {
            setDialogsEnabled(ev.enableDialogs);
        }
    }

    /**
     * Orders entries by ascending priority. PriorityQueue does not keep insertion order among
     * equal priorities.
     */
    public static class QueueEntry implements Comparable<QueueEntry> {
    	private ManagedDialogFragment fragment;
    	private int priority;
    	
    	public QueueEntry(ManagedDialogFragment fragment, int priority) {
			this.fragment = fragment;
			this.priority = priority;
		}
    	
		public int compareTo(QueueEntry another) {
			return priority - another.priority;
		}
    }
    
    public static class DialogDismissedEvent {
    	public ManagedDialogFragment dialog;
    	
        public DialogDismissedEvent(ManagedDialogFragment dialog){
            this.dialog = dialog;
        }
    }
    
    /**
     * Both callbacks post a dismissal. If both fire for one dialog, the second event finds it
     * neither active nor queued and only retries display.
     */
    public static class ManagedDialogFragment extends BaseDialogFragment {
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            bus.post(new DialogDismissedEvent(this));
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            bus.post(new DialogDismissedEvent(this));
        }
    }
}

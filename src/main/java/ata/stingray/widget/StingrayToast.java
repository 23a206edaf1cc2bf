/*
 * Wraps a platform Toast that shows a custom layout with a message and a button. The constructor
 * inflates the layout, binds its views and sets the toast to long duration, centred at the top. It
 * also sets the text and makes the button cancel the toast. show displays the toast.
 */
package ata.stingray.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ata.stingray.R;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;

public class StingrayToast {

    private Toast toast;

    @InjectView(R.id.notification_text) TextView text;

    @InjectView(R.id.notification_go_btn) ImageButton goButton;

    public StingrayToast(Activity activity, final Bus bus, String msg) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // If toast_layout_root is found, inflate attaches the layout to it and returns that root.
        // If it is null, inflate returns the inflated layout itself.
        final View layout = inflater.inflate(R.layout.stingray_toast, (ViewGroup)activity.findViewById(R.id.toast_layout_root));

        Views.inject(this, layout);

        toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        // The toast is centred horizontally, 10 px below the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
        toast.setView(layout);

        text.setText(msg);
        goButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Tapping the button dismisses the toast before its long duration ends.
                toast.cancel();
            }
        });
    }

    public void show() {
        toast.show();
    }
}

package ata.stingray.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayFeedbackEvent;
import ata.stingray.core.events.client.navigation.DisplayAppRaterDialog;
import ata.stingray.core.events.client.navigation.DisplayRateDialog;

import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class AppRaterDialog extends BaseStyledDialogFragment {

    public final static String TAG = AppRaterDialog.class.getCanonicalName();

    private static final String APP_RATER_SET = "set_app_rater";
    private static final String SHOWED_REVIEW = "showed_review";
    private static final String DATE_FIRST_LAUNCH = "date_first_launch";
    private static final String LAUNCH_COUNT = "launch_count";

    // Number of app launches before the user is asked to review
    private static final long LAUNCHES_UNTIL_PROMPT = 10;
    // Number of days after the first launch before the user is asked to review.
    private static final long DAYS_UNTIL_PROMPT = 1;

    @Inject
    Context context;

    /**
     * Counts an app launch and posts the rater dialog event once enough launches and time have passed.
     */
    public static void appLaunch(Context context, Bus bus) {
        // Mode 0 is Context.MODE_PRIVATE. All rater state lives in this one preferences file.
        SharedPreferences prefs = context.getSharedPreferences(APP_RATER_SET, 0);
        // Once the prompt has been posted, later launches are no longer counted.
        if (prefs.getBoolean(SHOWED_REVIEW, false)){
            return;
        }

        // Increment launch counter
        long launchCount = prefs.getLong(LAUNCH_COUNT, -1);
        // Get date of first launch
        long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, -1);

        SharedPreferences.Editor editor = prefs.edit();
        // A missing count reads as -1, so the first launch stores 0. The prompt condition is first
        // met on the 11th launch, when the stored count reaches 10.
        editor.putLong(LAUNCH_COUNT, ++launchCount).commit();;

        // If it's the first launch, save the date in a shared preference.
        if (dateFirstLaunch == -1) {
            editor = prefs.edit();
            editor.putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis()).commit();
        }

        // Wait at least n days before opening
        if (launchCount >= LAUNCHES_UNTIL_PROMPT){
            // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. DAYS_UNTIL_PROMPT is a long, so the
            // product is computed in long arithmetic.
            if (System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)){
                // The flag is committed before posting, so the dialog event is posted at most once
                // for this preferences file.
                editor = prefs.edit();
                editor.putBoolean(SHOWED_REVIEW, true).commit();
                bus.post(new DisplayAppRaterDialog());
            }
        }
    }

    public static AppRaterDialog newInstance() {
        return new AppRaterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_app_rater, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the yes/no buttons to the @OnClick handlers below.
        Views.inject(this, view);
    }

    @OnClick(R.id.dialog_app_rater_yes)
    public void onEnjoyGameButton(){
        // A positive answer leads to the rate dialog; a negative one leads to feedback. Either way
        // this dialog closes.
        bus.post(new DisplayRateDialog());
        dismiss();
    }

    @OnClick(R.id.dialog_app_rater_no)
    public void onDislikeGameButton(){
        bus.post(new DisplayFeedbackEvent());
        dismiss();
    }

    /**
     * Closes this dialog whenever all dialogs are asked to close.
     */
    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev){
        dismiss();
    }
}

/*
 * Shows a text box for feedback, opens the keyboard on it, and sends the typed message with device
 * details through the ApeClient. onViewCreated must run first, because it binds the views and sets
 * imm, which onSendFeedback later uses to hide the keyboard. A blank message only posts an alert
 * on the bus. Any other message goes to postFeedback with a callback built for FeedbackEvent.
 * onFeedbackSent answers a FeedbackEvent from the bus with a thank-you notification and pops the
 * back stack to leave the screen.
 */
package ata.stingray.app.fragments.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.clients.ApeClient;
import ata.apekit.events.FeedbackEvent;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.ClientInformation;
import ata.stingray.R;
import ata.stingray.core.events.client.DisplayAlertEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.StyledEditText;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class FeedbackFragment extends BaseFragment
{
  public static final String TAG = FeedbackFragment.class.getCanonicalName();

  @Inject ApeClient apeClient;
  @Inject CallbackCreator cbCreator;
  @Inject ClientInformation mClientInformation;

  private InputMethodManager imm;

  @InjectView (R.id.feedback_container)     View container;
  @InjectView(R.id.feedback_input)          StyledEditText feedbackInput;
  @InjectView(R.id.feedback_send_button)    TextView sendButton;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_feedback, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    Views.inject(this, view);

    // Returning true consumes every touch on the container, so touches are not passed on to views
    // lying behind the fragment.
    this.container.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return true;
      }
    });

    feedbackInput.requestFocus();
    // Kept in a field because onSendFeedback needs the same manager to hide the keyboard again.
    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(feedbackInput, InputMethodManager.SHOW_IMPLICIT);

    // Hands the send button's touches to a listener built from the bus and the forward-button
    // sound string.
    sendButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, getString(R.string.button_forward_sound)));
  }


  @OnClick(R.id.feedback_send_button)
  public void onSendFeedback()
  {
    String inputMessage;
    Editable input = feedbackInput.getText();
    // getText can return null, and treating that as an empty string means a null entry and a
    // whitespace-only entry both end in the alert below.
    if(input != null)
      inputMessage = input.toString().trim();
    else
      inputMessage = "";

    if(TextUtils.isEmpty(inputMessage))
      bus.post(new DisplayAlertEvent("Please enter a message!", -1));
    else
    {
      // After a valid message the field can no longer take focus, and the keyboard is hidden using
      // the token of the field's window.
      feedbackInput.setFocusable(false);
      imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);

      // Reads the pixel size of the default display, which goes into the message prefix.
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int width = size.x;
      int height = size.y;

      // Stays -1 in the message if the package lookup throws, since the catch ignores the error.
      int version = -1;
      try
      {
        PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        version = pinfo.versionCode;
      }
      catch(Exception e)
      {
      }

      // Example: a 1080 by 1920 display, version code 42 and the input "  hi " give "(1080px,
      // 1920px) [Android: <osName>] [42] > hi".
      String message = String.format("(%dpx, %dpx) [Android: %s] [%d] > %s", width, height, mClientInformation.osName, version, inputMessage);
      apeClient.postFeedback(message, cbCreator.forEvent(FeedbackEvent.class, true));
    }
  }


  @Subscribe
  public void onFeedbackSent(FeedbackEvent ev)
  {
    bus.post(new DisplayTransientNotification(R.drawable.news_alert_icon, "Thank you for the feedback!"));
    getFragmentManager().popBackStack();
  }
}

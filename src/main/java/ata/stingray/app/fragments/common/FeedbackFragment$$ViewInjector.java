/*
 * Looks up the feedback layout's container, text input and send button by id inside the given
 * source and stores them in the fragment's fields. A click on the send button then calls
 * onSendFeedback, and reset clears the same three fields. Views.inject in the fragment's
 * onViewCreated leads here. Each cast throws ClassCastException if the layout holds another widget
 * type at that id.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledEditText;

import butterknife.Views;

public class FeedbackFragment$$ViewInjector
{
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.FeedbackFragment target, Object source)
  {
    View view;
    view = finder.findById(source, R.id.feedback_container);
    target.container = view;
    view = finder.findById(source, R.id.feedback_input);
    target.feedbackInput = (StyledEditText) view;
    view = finder.findById(source, R.id.feedback_send_button);
    target.sendButton = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        )
        {
          target.onSendFeedback();
        }
      }
    );
  }

  public static void reset(ata.stingray.app.fragments.common.FeedbackFragment target)
  {
    target.container = null;
    target.feedbackInput = null;
    target.sendButton = null;
  }
}

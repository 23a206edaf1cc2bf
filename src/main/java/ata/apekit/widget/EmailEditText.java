/*
 * Compound email field that inflates an EditText, a progress bar and a suggestion button, then
 * reacts to validation results delivered on an injected Otto event bus. Leaving a non-empty field
 * calls requestValidation, and so does setEmail. onValidationResult applies an error and a
 * suggestion only when the event's address matches the current text. The active suggestion is the
 * shared state: didYouMean stores it and shows the button, acceptSuggestion copies it into the
 * field, hideSuggestion clears it, and SavedState carries it across instance-state saves.
 */
package ata.apekit.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ata.apekit.R;
import ata.apekit.app.ApeApp;
import ata.apekit.clients.MailGunClient;
import ata.apekit.events.EmailValidationEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.MessageFormat;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

/**
 * An email input that shows validation errors and a "did you mean" suggestion from validation results.
 */
public class EmailEditText extends LinearLayout {
    private static final String STATE_SUGGESTION = "state_suggestion";

    @Inject
    MailGunClient mMailGunClient;
    /**
     * Bus on which validation results arrive; the view is subscribed only between
     * onAttachedToWindow and onDetachedFromWindow.
     */
    @Inject
    Bus mBus;

    private final EditText      mEmail;
    private final ProgressBar   mProgress;
    private final Button        mDidYouMean;
    /**
     * Suggestion currently offered on the button, or null when the button is hidden.
     */
    private String              mActiveSuggestion;

    public EmailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection needs the application to be an ApeApp; it is skipped in edit mode, so the
        // injected fields stay null there and every bus call below is guarded the same way.
        if (!isInEditMode()) {
            ApeApp app = (ApeApp) context.getApplicationContext();
            app.objectGraph().inject(this);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated children its own, so the findViewById calls
        // below find them.
        inflater.inflate(R.layout.view_email_edittext, this, true);
        mEmail = (EditText) findViewById(R.id.view_email_edittext_email);
        mProgress = (ProgressBar) findViewById(R.id.view_email_edittext_progress);
        mDidYouMean = (Button) findViewById(R.id.view_email_edittext_suggest);
        mDidYouMean.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptSuggestion();
            }
        });

        // Leaving a non-empty field starts validation; gaining focus, or leaving an empty field,
        // hides the spinner and any suggestion.
        mEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getEmail().length() > 0 && ! hasFocus) {
                    requestValidation();
                } else {
                    hideSuggestion();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Results posted while the view is detached are not received, because it is only
            // registered here.
            mBus.register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            mBus.unregister(this);
        }
    }

    public void setError(String error) {
        mEmail.setError(error);
    }



    /**
     * Setting the text from code triggers validation just as leaving the field does.
     */
    public  void setEmail(String email) {
        mEmail.setText(email);
        requestValidation();
    }

    public String getEmail() {
        return mEmail.getText().toString();
    }

    /**
     * Reached only from the button, which is visible only after didYouMean stored a non-null
     * suggestion; the field takes that text and its error is cleared.
     */
    private void acceptSuggestion() {
        mEmail.setText(mActiveSuggestion);
        mEmail.setError(null);
        mDidYouMean.setVisibility(GONE);
        mActiveSuggestion = null;
    }

    private void hideSuggestion() {
        mProgress.setVisibility(GONE);
        mDidYouMean.setVisibility(GONE);
        mActiveSuggestion = null;
    }

    /**
     * Does nothing here; subclasses may override it to start validating the entered address.
     */
    public void requestValidation() {}

    @Subscribe
    public void onValidationResult(EmailValidationEvent ev) {
        if (ev != null) {
            String invalidMessage = getContext().getString(R.string.view_email_edittext_is_email_valid);
            if (mEmail.getText().toString().equals(ev.result.address)) {
                mEmail.setError(ev.result.isValid ? null : invalidMessage);
                didYouMean(ev.result.didYouMean);
            }
        } else {
            didYouMean(null);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the active suggestion is added to the parent's state.
        return new SavedState(super.onSaveInstanceState(), mActiveSuggestion);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Shows the button again with the saved suggestion, or keeps it hidden when none was
        // saved.
        didYouMean(savedState.activeSuggestion);
    }

    /**
     * Ends a validation cycle: hides the spinner, stores the suggestion, and shows or hides the
     * button to match.
     */
    private void didYouMean(String suggestion) {
        mProgress.setVisibility(GONE);
        mActiveSuggestion = suggestion;
        if (suggestion != null) {
            mDidYouMean.setText(Html.fromHtml(MessageFormat.format(getContext().getString(R.string.view_email_edittext_placeholder), "<b>" + suggestion + "</b>")));
            mDidYouMean.setVisibility(VISIBLE);
        } else {
            mDidYouMean.setVisibility(GONE);
        }
    }

    /**
     * Parcelable state holding the parent's state plus the active suggestion, which may be null.
     */
    private static class SavedState extends BaseSavedState {
        public final String activeSuggestion;

        SavedState(Parcelable superState, String activeSuggestion) {
            super(superState);
            this.activeSuggestion = activeSuggestion;
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: parent fields first, then the
            // suggestion string.
            this.activeSuggestion = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeString(activeSuggestion);
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            @Nullable
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}

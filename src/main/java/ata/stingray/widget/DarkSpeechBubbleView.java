/*
 * Builds a rounded, dark vertical panel in code, with white message text capped at 360 dp wide
 * above a single button. The button's click runs whichever Runnable is set at click time, so
 * setAction may be called before or after the view is shown.
 */
package ata.stingray.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Dark speech bubble with an HTML message and one button that runs the given action.
 */
public class DarkSpeechBubbleView extends LinearLayout {

    private final StyledTextView messageView;
    private final StyledButton button;
    private Runnable action;

    public DarkSpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);

        GradientDrawable bubble = new GradientDrawable();
        // Nearly opaque: alpha 230 out of 255.
        bubble.setColor(Color.argb(230, 24, 24, 28));
        bubble.setCornerRadius(dp(10));
        setBackgroundDrawable(bubble);

        messageView = new StyledTextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setMaxWidth(dp(360));
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        button = new StyledButton(context);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(8);
        addView(button, buttonParams);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no action set, a click does nothing.
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    public void setHtmlMessage(String message) {
        // A null message shows empty text instead of being parsed as HTML.
        messageView.setText(message == null ? "" : Html.fromHtml(message));
    }

    public void setButtonLabel(String label) {
        button.setText(label);
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    /**
     * Converts dp to pixels with this view's display metrics, truncated toward zero; at density 2,
     * dp(12) gives 24 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}

/*
 * Shows a dialog with an NPC avatar, title, text and action button, configured from the
 * DisplayNPCDialogEvent in the arguments. onViewCreated fills the NPCView and hides it. onResume
 * fades the background in while the NPC view slides in from the right, and makes the background
 * tappable only once that ends. Action paths (button, background tap) run the event's action and
 * then dismiss. Cancel paths (NPC cancel, back key, DismissAllDialogsEvent) run the action only
 * when forceAction is set, then dismiss. Each path plays its own click sound.
 */
package ata.stingray.app.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.widget.NPCView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class NPCDialogFragment extends BaseStyledDialogFragment {
    public static final String TAG = NPCDialogFragment.class.getCanonicalName();
    public static final String ARG_NPC_EVENT = "arg_npc_event";
    public static final String ARG_DARKEN_BACKGROUND = "arg_darken_background";

    /**
     * Milliseconds for the slide. The background fade uses its own 200 ms.
     */
    public static final int TRANSITION_DURATION = 400;

    @InjectView(R.id.npc_background) View background;
    @InjectView(R.id.npc_dialog) NPCView npcView;

    @Inject StingrayAssetManager stingrayAssetManager;

    protected DisplayNPCDialogEvent npcDialogEvent;
    /**
     * Taken from the event in newInstance rather than from the arguments. A fragment rebuilt from
     * its arguments alone therefore has a null action, and both run paths skip it.
     */
    protected Runnable action;

    public static NPCDialogFragment newInstance(DisplayNPCDialogEvent npcDialogEvent) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_NPC_EVENT, npcDialogEvent);
        NPCDialogFragment fragment = new NPCDialogFragment();
        fragment.action = npcDialogEvent.action;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background means only the layout's own background shows, and that
        // starts at alpha 0.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_npc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Views.inject(this, view);

        npcDialogEvent = getArguments().getParcelable(ARG_NPC_EVENT);

        // Darkening applies only when the event asks for it; otherwise the background keeps its
        // layout color.
        if (npcDialogEvent.darkenBackground) {
            background.setBackgroundColor(getResources().getColor(R.color.darkened_background));
        }

        npcView.setAssetManager(stingrayAssetManager);
        npcView.setImage(npcDialogEvent.avatarType, npcDialogEvent.avatarId);
        npcView.setTitle(npcDialogEvent.title);
        npcView.setDialog(npcDialogEvent.text);
        npcView.setActionButtonLabel(npcDialogEvent.buttonLabel);
        // The view's callbacks go through the same runAction and runCancel as the other paths, so
        // sounds and dismissal match.
        npcView.setCallback(new NPCView.Callback() {
            @Override
            public void onAction() {
                runAction();
            }

            @Override
            public void onCancel() {
                runCancel();
            }
        });

        // The NPC view starts hidden and the background transparent so the entrance animation
        // starts from nothing. The view becomes visible when the animation starts.
        npcView.setVisibility(View.INVISIBLE);
        background.setAlpha(0f);
    }

    @Override
    public void onResume() {
        // Nothing guards this, so every resume replays the entrance and sets the key listener
        // again.
        super.onResume();

        DisplayMetrics metrics = new DisplayMetrics();
        // Starting translationX at the screen width places the NPC view fully off the right side
        // before it slides to 0.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ObjectAnimator containerFadeIn = ObjectAnimator.ofFloat(background, "alpha", 0f, 1f).setDuration(200);

        ObjectAnimator npcViewSlide = ObjectAnimator.ofFloat(npcView,
                "translationX",
                metrics.widthPixels, 0)
                .setDuration(TRANSITION_DURATION);
        // The overshoot carries the view slightly past 0 before it settles.
        npcViewSlide.setInterpolator(new OvershootInterpolator());

        AnimatorSet transitionSet = new AnimatorSet();
        transitionSet.playTogether(containerFadeIn, npcViewSlide);

        transitionSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                npcView.setVisibility(View.VISIBLE);

                bus.post(new StartAudioOneShotEvent("NPC_Dialog_Enter_Anim"));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Background taps take effect only after the entrance ends, and they count as the
                // action, not a cancel.
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runAction();
                    }
                });
            }
        });

        transitionSet.start();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true after runCancel consumes the back key, so the dialog's default
                // cancel handling does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    runCancel();
                    return true;
                }

                return false;
            }
        });
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        // Treated as a cancel, so a forced action still runs before dismissal.
        runCancel();
    }

    private void runAction() {
        bus.post(new StartAudioOneShotEvent("NPC_Dialog_Go_Click"));

        if (action != null) {
            action.run();
        }
        dismiss();
    }

    private void runCancel() {
        bus.post(new StartAudioOneShotEvent("NPC_Dialog_Cancel_Click"));

        // With forceAction set, cancelling runs the action like the action path does; only the
        // sound differs.
        if (npcDialogEvent.forceAction && action != null) {
            action.run();
        }
        dismiss();
    }
}

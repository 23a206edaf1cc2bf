/*
 * Shows a settings panel with music, sound, notification, vibration and graphics controls. Saved
 * choices are loaded from ConfigManager when the view is created and written back on each onPause.
 * onViewCreated injects the views first, then installs listeners and builds the graphics spinner,
 * and only then loads saved values, so the spinner has its adapter before a position is selected.
 * Audio toggles post fader and mute events on the bus as they change. Graphics quality and the
 * notification flag take effect only when saveSettings runs. Graphics values are translated both
 * ways between spinner positions and RenderQuality integers.
 */
package ata.stingray.app.fragments.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.SetAudioBusMuteEvent;
import ata.apekit.events.media.SetAudioVcaFaderLevelEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.notification.NotificationUtils;
import ata.stingray.R;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.events.client.DisplayFeedbackEvent;
import ata.stingray.core.events.client.RenderQualityEvent;
import ata.stingray.core.services.ResetManager;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import java.util.ArrayList;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class SettingsFragment extends BaseFragment {
  public static final String TAG = SettingsFragment.class.getCanonicalName();

  @InjectView(R.id.settings_id)
  View container;

  @InjectView(R.id.settings_music)
  SettingView musicSetting;

  @InjectView(R.id.settings_sound)
  SettingView soundSetting;

  @InjectView(R.id.settings_notifications)
  SettingView notificationsSetting;

  @InjectView(R.id.settings_vibration)
  SettingView hapticSetting;

  @InjectView(R.id.settings_graphics)
  SettingView graphicSetting;

  @Inject
  ConfigManager configManager;

  @InjectView(R.id.reset_techtree)
  ImageButton refreshBtn;

  @Inject
  Context context;

  @Inject
  ResetManager resetManager;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View contentView = inflater.inflate(R.layout.fragment_settings, container, false);

    return contentView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fills the @InjectView fields. Every line below dereferences them, so this call must come
    // first.
    Views.inject(this, view);
    // Returning true consumes each touch that reaches the container, so taps on empty parts of the
    // panel do not fall through to views behind it.
    container.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // ToggleAudioListener plays the click sound, then this chained listener sets the Music fader
    // to 1 when checked and 0 when unchecked.
    musicSetting.setCheckedChangeListener(new ToggleAudioListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        bus.post(new SetAudioVcaFaderLevelEvent("Music",
            isChecked ? 1f : 0f));
      }
    }));
    soundSetting.setCheckedChangeListener(new ToggleAudioListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        bus.post(new SetAudioVcaFaderLevelEvent("Effects",
            isChecked ? 1f : 0f));
        // Besides the Effects fader, the race effects bus is muted whenever sound is off. For
        // example, unchecking posts fader level 0 and then mute true.
        bus.post(new SetAudioBusMuteEvent("Effects_Race", !isChecked));
      }
    }));
    // The notification and vibration toggles get only the click sound. Their values are read back
    // in saveSettings.
    notificationsSetting.setCheckedChangeListener(new ToggleAudioListener());
    hapticSetting.setCheckedChangeListener(new ToggleAudioListener());
    setupGraphicsSetting();

    // Runs after the listeners are attached. Because the fragment is not yet resumed here, any
    // checked-change callbacks this triggers skip the click sound, but chained fader events still
    // post.
    loadSavedSettings();

    // The tech-tree reset button is disabled and removed from layout, so it takes no space and
    // cannot be clicked.
    refreshBtn.setEnabled(false);
    refreshBtn.setVisibility(View.GONE);
  }

  @Override public void onPause() {
    super.onPause();
    // Saving on pause persists changes whenever the panel leaves the foreground, including when
    // closeSettings pops it.
    saveSettings();
  }

  /**
   * Returning true marks the back press as handled here, and the panel closes by popping the back
   * stack instead.
   */
  @Override public boolean onInterceptBackButtonPressed() {
    closeSettings();
    return true;
  }

  @OnClick(R.id.settings_close)
  public void closeSettings() {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  @OnClick(R.id.settings_feedback)
  public void onFeedback() {
    bus.post(new DisplayFeedbackEvent());
  }

  @OnClick(R.id.reset_techtree)
  public void onReset() {
    // Do nothing
  }

  /**
   * Reads each control's current choice and stores it. Graphics is stored as a RenderQuality
   * integer rather than as a spinner position. A notification choice of 1 counts as enabled, so a
   * choice of 0 turns notifications off through NotificationUtils. The RenderQualityEvent is
   * posted on every pause, even when nothing changed.
   */
  private void saveSettings() {
    final int musicChoice = musicSetting.getChoice();
    final int soundChoice = soundSetting.getChoice();
    final int notifChoice = notificationsSetting.getChoice();
    final int hapticChoice = hapticSetting.getChoice();
    final int graphicChoice = graphicSetting.getChoice();

    configManager.putMusicSetting(musicChoice);
    configManager.putSoundSetting(soundChoice);
    configManager.putNotificationSetting(notifChoice);
    configManager.putHapticFeedbackSetting(hapticChoice);
    configManager.putGraphicsSetting(choiceToRenderQualityInt(graphicChoice));

    NotificationUtils.setNotificationEnabled(context, notifChoice == 1);
    bus.post(new RenderQualityEvent(choiceToRenderQualityInt(graphicChoice)));
  }

  /**
   * Reverses saveSettings: the stored graphics integer is converted back to a spinner position
   * before it is selected.
   */
  private void loadSavedSettings() {
    musicSetting.setChoice(configManager.getMusicSetting());
    soundSetting.setChoice(configManager.getSoundSetting());
    notificationsSetting.setChoice(configManager.getNotificationSetting());
    hapticSetting.setChoice(configManager.getHapticFeedbackSetting());
    graphicSetting.setChoice(renderQualityIntToChoice(configManager.getGraphicsSetting()));
  }

  /**
   * The order of these items defines spinner positions 0 to 3, which choiceToRenderQualityInt and
   * renderQualityIntToChoice both assume. Reordering the list means changing both switches.
   */
  private void setupGraphicsSetting() {
    ArrayList<String> graphicChoices = new ArrayList<String>();
    graphicChoices.add("HIGH");
    graphicChoices.add("MED");
    graphicChoices.add("LOW");
    graphicChoices.add("V.LOW");
    graphicSetting.setMode(SettingView.SettingMode.SPINNER);
    graphicSetting.setSpinnerAdapter(getActivity(), graphicChoices);
    graphicSetting.setSpinnerTouchedListener(new ViewOnTouchSoundEventListener(bus, "Settings_List_Click"));
    graphicSetting.setSpinnerItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Callbacks that arrive before the fragment is resumed, such as one caused by setting the
        // saved choice, make no sound.
        if (isResumed()) {
          bus.post(new StartAudioOneShotEvent("Settings_List_Item_Click"));
        }
      }

      @Override public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });
  }

  /**
   * Converts a choice in the graphics spinner to the integer of the matching RenderQuality enum value.
   *
   * @param renderQualityChoice The choice in the graphics spinner.
   * @return An integer matching the proper enum value for our renderer
   */
  private int choiceToRenderQualityInt(int renderQualityChoice) {
    int graphicsSetting;
    // Positions follow the list built in setupGraphicsSetting. For example, choice 3 (V.LOW) gives
    // the VERY_LOW integer. Any other position, such as -1, falls back to MEDIUM.
    switch (renderQualityChoice) {
      case 0:
        graphicsSetting = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.HIGH);
        break;
      case 1:
        graphicsSetting = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.MEDIUM);
        break;
      case 2:
        graphicsSetting = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.LOW);
        break;
      case 3:
        graphicsSetting = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.VERY_LOW);
        break;
      default:
        graphicsSetting = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.MEDIUM);
        break;
    }
    return graphicsSetting;
  }

  /**
   * Converts the integer of a RenderQuality enum value to the matching choice in the graphics spinner.
   *
   * @param renderQualityInt An int representing our RenderQuality enum
   * @return An integer for the graphics spinner.
   */
  private int renderQualityIntToChoice(int renderQualityInt) {
    int graphicsSettingChoice;
    GraphicsSettings.RenderQuality renderQuality = GraphicsSettings.intToRenderQuality(renderQualityInt);
    // A RenderQuality outside these four cases selects position 1 (MED), which matches the default
    // in choiceToRenderQualityInt.
    switch (renderQuality) {
      case HIGH:
        graphicsSettingChoice = 0;
        break;
      case MEDIUM:
        graphicsSettingChoice = 1;
        break;
      case LOW:
        graphicsSettingChoice = 2;
        break;
      case VERY_LOW:
        graphicsSettingChoice = 3;
        break;
      default:
        graphicsSettingChoice = 1;
        break;
    }
    return graphicsSettingChoice;
  }

  /**
   * Wraps an optional second listener. On each change it first posts an on or off click sound,
   * then forwards the same arguments to the chained listener.
   */
  private class ToggleAudioListener implements CompoundButton.OnCheckedChangeListener {
    @Nullable
    private CompoundButton.OnCheckedChangeListener chainListener = null;

    private ToggleAudioListener() {
      // Do nothing.
    }

    private ToggleAudioListener(@Nullable CompoundButton.OnCheckedChangeListener chainListener) {
      this.chainListener = chainListener;
    }

    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      if (isResumed()) {
        // Only play it when we are not in the automatic pause/resume cycle.
        bus.post(new StartAudioOneShotEvent(isChecked ? "Settings_Toggle_On_Click"
            : "Settings_Toggle_Off_Click"));
      }
      // Forwarding does not depend on isResumed, so chained fader and mute events are posted even
      // during setup.
      if (chainListener != null) {
        chainListener.onCheckedChanged(compoundButton, isChecked);
      }
    }
  }
}

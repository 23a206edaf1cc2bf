/*
 * Ties Android audio focus to app lifecycle events carried on an Otto bus. Each resume requests
 * permanent music-stream focus with a fresh listener, and each suspend gives focus back using the
 * listener stored by the last resume. The two handlers share only that listener field, so a
 * suspend needs an earlier resume.
 */
package ata.apekit.media;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import ata.apekit.events.AppResumedEvent;
import ata.apekit.events.AppSuspendedEvent;
import ata.apekit.util.Metadata;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Listens to Otto events so it can request audio focus from the Android
 * AudioManager when the app is resumed and abandon it when the app is
 * suspended.
 */
public class AudioFocusManager {
	public static final String TAG = AudioFocusManager.class.getCanonicalName();

	private Bus bus;
	private AudioManager audioManager;
	
	/**
	 * Kept so abandonAudioFocus receives the same listener object that requestAudioFocus
	 * registered, since AudioManager matches focus requests by listener.
	 */
	private FocusChangeListener listener;
	
	public AudioFocusManager(Context context, Bus bus)
	{
		this.bus = bus;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		bus.register(this);
	}
	
	@Subscribe
	public void onAppResumed(AppResumedEvent ev)
	{
		// Each resume replaces the previous listener, so only the latest request can be abandoned
		// later.
		listener = new FocusChangeListener();
		
		int result = this.audioManager.requestAudioFocus(listener, 
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		// The request result is used only for this log; a failed request changes nothing else.
		if(Metadata.DEBUG) {
			if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				Log.v(TAG, "Audio focus request granted!");
			else
				Log.v(TAG, "Audio focus request failed!");
		}
		
	}
	
	@Subscribe
	public void onAppSuspended(AppSuspendedEvent ev)
	{
		int result = this.audioManager.abandonAudioFocus(listener);

		if(Metadata.DEBUG) {
			if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				Log.v(TAG, "Audio focus abandon request granted!");
			else
				Log.v(TAG, "Audio focus abandon request failed!");
		}
	}
	
	private class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener
	{

		@Override
		public void onAudioFocusChange(int focusChange) {

			// Focus changes are ignored.
		}
	}
}

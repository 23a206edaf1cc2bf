/*
 * Wraps Dolby Audio Processing (DAP) in the game profile behind guarded calls. setup() must run
 * first to obtain the DAP object. The inner listener's connect and disconnect callbacks then flip
 * the shared connected flag. restartSession() and suspendSession() act only while isActive()
 * reports both a DAP object and a live connection. Any exception thrown by DAP is logged, not
 * rethrown.
 */
package ata.apekit.media;

import android.content.Context;
import android.util.Log;

import ata.apekit.util.Metadata;

import com.dolby.dap.DolbyAudioProcessing;
import com.dolby.dap.OnDolbyAudioProcessingEventListener;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides an interface to Dolby's Audio Processing API using the
 * game profile.
 */
@Singleton
public class DolbyAudioManager
{
	public static final String TAG = DolbyAudioManager.class.getCanonicalName();
	
    private Context mContext;
    /**
     * Written only by setup() and the inner listener's callbacks, and read through isActive().
     */
    private boolean mIsDolbyAudioProcessingConnected;
    private DolbyAudioProcessing mDolbyAudioProcessing;
    private Listener mListener = new Listener();
    
    @Inject
    public DolbyAudioManager(Context context)
    {
    	mContext = context;
    }
    
    public void setup()
    {
    	try
    	{
    		// The application context is passed, not the injected one, and mListener receives all
    		// connection events.
    		mDolbyAudioProcessing = DolbyAudioProcessing.getDolbyAudioProcessing(
    				mContext.getApplicationContext(), 
    				DolbyAudioProcessing.PROFILE.GAME, 
    				mListener);
    	}
    	catch(Exception dolbyException)
    	{
    		// On failure the DAP object keeps its previous value, which is null on a first call,
    		// so isActive() stays false.
    		logException("Error getting DAP object", dolbyException);
    	}
    	
    	// Connection counts only after onDolbyAudioProcessingClientConnected fires, so a repeated
    	// setup() discards earlier connected state until the callback arrives again.
    	mIsDolbyAudioProcessingConnected = false;
    	
    	if(mDolbyAudioProcessing != null)
    	{
    		logInfo("DAP is available!");
    	}
    	else
    	{
    		logInfo("DAP is not available");
    	}
    }
    
    public boolean isActive()
    {
        return mIsDolbyAudioProcessingConnected && (mDolbyAudioProcessing != null);
    }
    
    public void restartSession()
    {
    	if(this.isActive())
    	{
    		try
    		{
    			logInfo("Restarting DAP Session");
    			mDolbyAudioProcessing.restartSession();
    		}
    		catch (Exception e)
    		{
    			logException("Could not restart DAP session", e);
    		}
    	}
    	else
    	{
    		// When inactive, nothing reaches DAP; the call is only logged.
    		logInfo("DAP would have been restarted at this time.");
    	}
    }
    
    public void suspendSession()
    {
    	if(this.isActive())
    	{
    		try
    		{
    			logInfo("Suspending DAP Session");
    			mDolbyAudioProcessing.suspendSession();
    		}
    		catch (Exception e)
    		{
    			logException("Could not suspend DAP session", e);
    		}
    	}
    	else
    	{
    		logInfo("DAP would have been suspended at this time.");
    	}
    }
    
    private void logException(String message, Exception e)
    {
    	// Errors are logged whether or not Metadata.DEBUG is set, unlike logInfo.
    	Log.e(TAG, message, e);
    }
    
    private void logInfo(String message)
    {
    	if(Metadata.DEBUG)
    		Log.i(TAG, message);
    }
    
    /** Listens for DAP Events. */
    private class Listener implements OnDolbyAudioProcessingEventListener{
    	@Override
    	public void onDolbyAudioProcessingClientConnected() {
    		logInfo("DAP Client Connected");
			mIsDolbyAudioProcessingConnected = true;
    	}
    	
    	@Override
    	public void onDolbyAudioProcessingClientDisconnected(){
    		logInfo("DAP Client Disconnected");
	    	mIsDolbyAudioProcessingConnected = false; 
    	}

    	@Override
    	public void onDolbyAudioProcessingEnabled(boolean enabled){
    		logInfo("DAP Enabled: " + enabled);
    	}
    	
		@Override
		public void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile){
    		logInfo("DAP Profile Selected: " + profile);
    	}
    }
}

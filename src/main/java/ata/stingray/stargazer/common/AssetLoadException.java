/*
 * Wraps an asset-loading failure as its cause and records the cause's text under a Crashlytics
 * key.
 */
package ata.stingray.stargazer.common;

import com.crashlytics.android.Crashlytics;

@SuppressWarnings("serial")
public class AssetLoadException extends Exception {
	private Exception exception;
	
	public AssetLoadException(Exception exception) {
		super(exception);
		Crashlytics.setString("AssetLoadException", exception.toString());
		this.exception = exception;
	}
	
}

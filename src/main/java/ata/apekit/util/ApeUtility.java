/*
 * Formatting helpers for relative timestamps, zero-padded duration strings, and a user-facing
 * message taken from a failed Retrofit call's error body.
 */
package ata.apekit.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import ata.apekit.resources.RemoteException;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

import retrofit.RetrofitError;

public class ApeUtility {
	private Context context;
	
	@Inject
	public ApeUtility(Context context) {
		this.context = context;
	}
		
	public CharSequence getRelativeTime(long startTime) {
		// startTime is in seconds, so it is scaled to milliseconds. Times within a week are shown
		// relative to now at minute resolution, and older ones as absolute dates.
		return DateUtils.getRelativeDateTimeString(context, startTime * 1000, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
	}
	
	public String getDurationTimeNumericDHM(long milliseconds) {
		long seconds = milliseconds/1000;

		// Example: 90,061,000 ms is 90,061 s, which is 1 day, 1 hour, 1 minute and gives
		// "01d:01h:01m". Leftover seconds are dropped.
		long days = seconds / (60 * 60 * 24);
		long hours = ( (seconds % (60*60*24) ) / (60 * 60));
		long minute = ( ( seconds % (60*60*24) ) % (60*60) ) / 60;

		return String.format("%02dd:%02dh:%02dm", days, hours, minute);
	}
	
	public String getDurationTimeNumericHMS(long milliseconds) {
		long seconds = milliseconds/1000;

		// Hours are not wrapped at a day, so 90,061,000 ms gives "25h:01m:01s".
		long hours = seconds / (60 * 60);
		long minute = ( ( seconds ) % (60*60) ) / 60;
		long second = ( ( seconds ) % (60*60) ) % 60 ;

		return String.format("%02dh:%02dm:%02ds", hours, minute, second);
	}
	
	public String getServerExceptionString(RetrofitError retrofitError) {
		return getServerExceptionString(retrofitError, "An error occurred. Please try again later.");
	}
	@Nullable
	public String getServerExceptionString(RetrofitError retrofitError, @Nullable String defaultValue) {
		try {
			RemoteException exception = ((RemoteException)retrofitError.getBodyAs(RemoteException.class));
			if (exception != null && exception.exception != null) {
				defaultValue = exception.exception;
			}
		} catch (Exception e) {
			Log.wtf(getClass().getCanonicalName(), "Error parsing server exception " + e.toString(), e);
		}
		return defaultValue;
	}
}

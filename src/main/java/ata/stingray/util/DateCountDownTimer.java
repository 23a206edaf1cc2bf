/*
 * Counts down for the millisecond gap between two dates, ticking every countDownInterval
 * milliseconds.
 */
package ata.stingray.util;

import android.os.CountDownTimer;

import java.util.Date;

public abstract class DateCountDownTimer extends CountDownTimer {

    public DateCountDownTimer(Date futureDate, Date presentDate, long countDownInterval) {
        super(futureDate.getTime() - presentDate.getTime(), countDownInterval);
    }

}

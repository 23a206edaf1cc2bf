/*
 * Shortens cash amounts of five or more digits to their first three digits with a K, M or B
 * suffix, and formats full amounts with thousands separators.
 */
package ata.stingray.util;

import java.text.DecimalFormat;

public class CurrencyFormatter {

    private static String[] cashSuffix = {"K", "M", "B", };
    private static final String[] cashFormat = {"%c.%c%c %s","%c%c.%c %s","%c%c%c %s",};
    private static final DecimalFormat longFormatter = new DecimalFormat("#,###");

    public static String format(long cash) {
        // Don't worry about money larger than 1000 * 1000 * 1000 * 100

        String cashString = Long.toString(cash);
        int size = cashString.length();

        if(size >= 5) {
            // The number of digits in the leading group places the decimal point: 12345 has 5
            // digits, 5 % 3 = 2, so index 1 gives "12.3 K"; digits are cut, not rounded.
            int formatStringIndex = size % 3;
            if(formatStringIndex != 0) {
                formatStringIndex--;
            } else {
                formatStringIndex = 2;
            }

            // Find the number of thousands groups to pick the suffix.
            int i;
            // Counts how often the amount can be divided by 1000 while staying at least 1000:
            // 1234567 gives 2, so the suffix is "M".
            for(i = 0; Math.log10(cash/Math.pow(1000,i)) >= 3; i++) {
            }
            cashString = String.format(cashFormat[formatStringIndex], cashString.charAt(0), cashString.charAt(1), cashString.charAt(2), cashSuffix[i-1]);
        }

        return cashString;
    }

    public static String formatLong(long cash) {
        return longFormatter.format(cash);
    }
}

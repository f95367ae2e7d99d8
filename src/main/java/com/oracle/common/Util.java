/*
 * Static helpers for number formatting and conversion. Price formatting and volume formatting each
 * share one lazily built DecimalFormat guarded by its own lock, because every call resets the
 * fraction digits on that shared instance. Volume formatting first asks getNumberPrecision how
 * many decimals the value shows. The remaining helpers keep no state.
 */
package com.oracle.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Util {

    public final static int MAXIMUM_PRECISION = 5;

    private static final Object PRICE_FORMAT_LOCK = new Object();
    private static final Object VOLUME_FORMAT_LOCK = new Object();
    private static DecimalFormat priceFormat;
    private static DecimalFormat volumeFormat;
    /**
     * About 0.00001; this is the tolerance for deciding that a scaled value is whole.
     */
    private static final double NUMBER_ROUNDING_ERROR = Math.pow(0.1, MAXIMUM_PRECISION);

    private static void initPriceFormat() {
        priceFormat = new DecimalFormat();
        priceFormat.setGroupingSize(3);
        DecimalFormatSymbols separators = new DecimalFormatSymbols();
        separators.setDecimalSeparator('.');
        separators.setGroupingSeparator(' ');
        priceFormat.setDecimalFormatSymbols(separators);
    }

    /**
     * Prints a fixed number of decimals with space grouping and a point separator; e.g.
     * (1234567.891, 2) gives 1 234 567.89.
     */
    public static String formatDoublePrice(double price, int numberOfDigitAfterPoint) {
        synchronized (PRICE_FORMAT_LOCK) {
            if (priceFormat == null) {
                initPriceFormat();
            }
            priceFormat.setMaximumFractionDigits(numberOfDigitAfterPoint);
            priceFormat.setMinimumFractionDigits(numberOfDigitAfterPoint);
            return priceFormat.format(price);
        }
    }

    private static void initVolumeFormat() {
        volumeFormat = new DecimalFormat();
        // A grouping size of 0 turns grouping off, and rounding DOWN truncates extra digits
        // instead of rounding them.
        volumeFormat.setGroupingSize(0);
        volumeFormat.setRoundingMode(RoundingMode.DOWN);
        DecimalFormatSymbols separators = new DecimalFormatSymbols();
        separators.setDecimalSeparator('.');
        volumeFormat.setDecimalFormatSymbols(separators);
    }

    /**
     * Counts decimal places, up to MAXIMUM_PRECISION, by multiplying by 10 until the value lies
     * within the tolerance of a whole number. e.g. 0.25 fails at 0.25 and at 2.5, then matches at
     * 25, giving 2. A nonzero value below the tolerance returns the maximum.
     */
    public static int getNumberPrecision(double number) {
        int precalculatedPrecision;
        if (number == 0) {
            precalculatedPrecision = 0;
        } else {
            double numberWithoutLongPart = Math.abs(number);
            if (numberWithoutLongPart < NUMBER_ROUNDING_ERROR) {
                precalculatedPrecision = MAXIMUM_PRECISION;
            } else {
                int precision = 0;
                while (precision < MAXIMUM_PRECISION) {
                    // Rounded, so a value a hair below a whole number still matches it. The int
                    // cast limits this to values below about 2.1 billion once scaled; larger
                    // values saturate and never match.
                    int longPart = (int) Math.round(numberWithoutLongPart);
                    if (longPart > numberWithoutLongPart - NUMBER_ROUNDING_ERROR
                        && longPart < numberWithoutLongPart + NUMBER_ROUNDING_ERROR) {
                        break;
                    }
                    numberWithoutLongPart *= 10d;
                    precision++;
                }
                precalculatedPrecision = Math.min(precision, MAXIMUM_PRECISION);
            }
        }
        return precalculatedPrecision;
    }

    public static String formatDoubleVolume(double lotSize) {
        // The precision comes from the value itself, so 0.123456 gets 5 decimals and prints
        // truncated as 0.12345.
        int numberOfDigitAfterDot = getNumberPrecision(lotSize);
        synchronized (VOLUME_FORMAT_LOCK) {
            if (volumeFormat == null) {
                initVolumeFormat();
            }
            volumeFormat.setMaximumFractionDigits(numberOfDigitAfterDot);
            volumeFormat.setMinimumFractionDigits(numberOfDigitAfterDot);
            return volumeFormat.format(lotSize);
        }
    }

    public static String formatDoublePercent(double percent) {
        // Uses the default locale, so the decimal separator may not be a point.
        return String.format("%.2f", percent);
    }

    /**
     * Each branch rounds the scaled quotient; e.g. 1,499,999 gives 1.499999, which rounds to 1M.
     * Values below 1000, negatives included, are rounded to a whole number with no suffix.
     */
    public static String formatLargeVolume(double volume) {
        long output;
        String appendix;
        if (volume >= 1000000000) {
            output = Math.round(volume / 1000000000);
            appendix = "B";

        } else if (volume >= 1000000) {
            output = Math.round(volume / 1000000);
            appendix = "M";

        } else if (volume >= 1000) {
            output = Math.round(volume / 1000);
            appendix = "K";
        } else {
            output = Math.round(volume);
            appendix = "";
        }
        return String.valueOf(output) + appendix;
    }

    /**
     * Scales a decimal string by NANOCOINS_PER_COIN and drops any fraction left over; e.g. "0.5"
     * gives 50,000,000. Null or unparsable input returns null instead of throwing.
     */
    public static Long getNanoCoins(String amountBTCs) {
        Long nanoCoins = null;
        try {
            BigDecimal bd = new BigDecimal(amountBTCs);
            nanoCoins = bd.multiply(new BigDecimal(Constant.NANOCOINS_PER_COIN)).longValue();
        } catch (Exception ignored) {
        }
        return nanoCoins;
    }

}

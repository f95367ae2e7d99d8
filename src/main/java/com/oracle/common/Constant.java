/*
 * Shared constants: timeframe codes in minutes, their lengths in milliseconds, short time-range
 * labels, a date pattern, the coin scale factor and the default exchange instrument.
 */
package com.oracle.common;

import com.oracle.common.model.ExchangeInstrumentId;
import com.oracle.common.model.InstrumentModel;
import com.xeiam.xchange.currency.CurrencyPair;

public class Constant {

    /**
     * Each code equals its length in minutes, which is how the matching *_MILLS value below is
     * derived from it.
     */
    public static final int M1 = 1;
    public static final int M5 = 5;
    public static final int M10 = 10;
    public static final int M15 = 15;
    public static final int M30 = 30;
    public static final int H1 = 60;
    public static final int H2 = 120;
    public static final int H4 = 240;
    public static final int D1 = 1440;

    public static final int M1_MILLS = 60 * 1000;
    public static final int M5_MILLS = M1_MILLS * M5;
    public static final int M10_MILLS = M1_MILLS * M10;
    public static final int M15_MILLS = M1_MILLS * M15;
    public static final int M30_MILLS = M1_MILLS * M30;
    public static final int H1_MILLS = M1_MILLS * H1;
    public static final int H2_MILLS = M1_MILLS * H2;
    public static final int H4_MILLS = M1_MILLS *H4;
    /**
     * 1440 × 60,000 = 86,400,000, the largest of these values, which still fits in an int.
     */
    public static final int D1_MILLS = M1_MILLS * D1;

    public static final String TIME_15M = "15m";
    public static final String TIME_3H = "3h";
    public static final String TIME_1W = "1w";
    public static final String TIME_3D = "3d";
    public static final String TIME_1D = "1d";

    public static String DATE_FORMAT_FULL = "dd MMM HH:mm:ss";
    /**
     * 100,000,000 units per coin, used by Util.getNanoCoins as the scale factor.
     */
    public static final int NANOCOINS_PER_COIN = 100000000;

    public static final CurrencyPair BTC_USD = CurrencyPair.BTC_USD;

    public static final String EXCHANGE_BITSTAMP = "BITSTAMP";

    /**
     * Static fields initialize in textual order, so this must stay above ACTIVE_INSTRUMENT, whose
     * constructor reads this id's exchange and symbol.
     */
    public static final ExchangeInstrumentId BITSTAMP_BTCUSD = new ExchangeInstrumentId(EXCHANGE_BITSTAMP, BTC_USD.toString());

    public static final InstrumentModel ACTIVE_INSTRUMENT = new InstrumentModel(BITSTAMP_BTCUSD);

}

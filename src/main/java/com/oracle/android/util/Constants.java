/*
 * Holds shared constants: base URLs for the web services, the query for the chart endpoint, the
 * names of storage folders, the pattern for screenshot timestamps, and the crash-reporting switch.
 */
package com.oracle.android.util;

public class Constants {

    //BTC Oracle
    public static String BTC_ORACLE_URI = "https://options-api.example/";

    // Bitcoin Charts
    public static String BTC_CHARTS_URI = "http://api.bitcoincharts.com/v1/";
    public static final String BTC_CHARTS_BARS_URI = "http://bitcoincharts.com/";
    /**
     * Built on the bars base URL, so it changes if that base changes.
     */
    public static final String BTC_CHARTS_QUERY = BTC_CHARTS_BARS_URI + "charts/chart.json?m=bitstampUSD&SubmitButton=Draw&c=0&s=&e=&Prev=&Next=&t=S&b=&a1=&m1=10&a2=&m2=25&x=0&i1=&i2=&i3=&i4=&v=1&cv=0&ps=0&l=0&p=0&r=";

    //File helper
    public static final String DIR_OR = "/Oracul";
    public static final String DIR_PIC = DIR_OR + "/Screenshots";
    /**
     * A SimpleDateFormat-style pattern with fields from largest to smallest, so the generated
     * names sort by time.
     */
    public static final String SCREENSHOT_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";

    public static final boolean FLAG_BUGSENSE = false;
    public static final String KEY_BUGSENSE = "YOUR_BUGSENSE_KEY";
}

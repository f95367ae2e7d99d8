/*
 * Holds one OHLC price bar for a security and period over a fixed time window. The constructor
 * opens all four prices at one value with zero volume. Each later update widens high and low,
 * moves close and adds volume. Equality and hashing use only the window end, the period and the
 * security, so two bars for the same slot compare equal whatever their prices.
 */
package com.oracle.common.model;

public class BarModel {

    private double open;

    private double high;

    private double low;

    private double close;

    private double volume;

    private final int period;

    private final long minTime;

    private final long maxTime;

    private final long securityID;

    public BarModel(long securityID, int period, long minTime, long maxTime, double value) {
        this.securityID = securityID;
        this.period = period;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.open = value;
        this.high = value;
        this.low = value;
        this.close = value;
    }

    public Long getSecurityID() {
        return securityID;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    /**
     * e.g. a bar opened at 10, then update(12, 1) and update(9, 2), ends with high 12, low 9,
     * close 9 and volume 3.
     */
    public void update(double value, double volume) {
        if (value> high) {
            high = value;
        }
        if (value < low) {
            low = value;
        }
        this.close = value;
        this.volume += volume;
    }

    public double getOpen() {
        return open;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getClose() {
        return close;
    }

    public double getVolume() {
        return volume;
    }

    public int getPeriod(){return period;}

    public void setOpen(double open) {
        this.open = open;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {
            BarModel barModel = (BarModel) o;
            // Prices, volume and minTime play no part in equality.
            if (maxTime != barModel.maxTime) {
                equal = false;
            } else if (period != barModel.period) {
                equal = false;
            } else if (securityID != barModel.securityID) {
                equal = false;
            } else {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Built from the same three fields as equals, so equal bars hash alike.
     */
    @Override
    public int hashCode() {
        int result = period;
        // Folds the 64-bit value into 32 bits by XORing its two halves.
        result = 31 * result + (int) (securityID ^ (securityID >>> 32));
        result = 31 * result + (int) (maxTime ^ (maxTime >>> 32));
        return result;
    }
}

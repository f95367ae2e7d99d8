/*
 * Describes a tradable instrument: its exchange id plus price precision, minimum price step and
 * lot size. These three start at defaults and can be changed through setters. Both constructors
 * keep id, exchangeName and exchangeSymbol consistent, and equality and hashing depend on id
 * alone.
 */
package com.oracle.common.model;

public class InstrumentModel {

    public final ExchangeInstrumentId id;

    public final String exchangeName;

    public final String exchangeSymbol;

    private int pricePrecision = 3;

    private double minPriceIncrement = 0.001;

    /**
     * 0.00000001 is one unit at the NANOCOINS_PER_COIN scale of 100,000,000 per coin.
     */
    private double roundLot = 0.00000001;

    public InstrumentModel(ExchangeInstrumentId id) {
        this.id = id;
        this.exchangeName = id.exchange;
        this.exchangeSymbol = id.symbol;
    }

    /**
     * Takes the symbol first, the reverse of the ExchangeInstrumentId argument order.
     */
    public InstrumentModel(String exchangeSymbol, String exchangeName) {
        this.exchangeSymbol = exchangeSymbol;
        this.exchangeName = exchangeName;
        this.id = new ExchangeInstrumentId(exchangeName, exchangeSymbol);
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public double getMinPriceIncrement() {
        return minPriceIncrement;
    }

    public void setMinPriceIncrement(int minPriceIncrement) {
        this.minPriceIncrement = minPriceIncrement;
    }

    public double getRoundLot() {
        return roundLot;
    }

    public void setRoundLot(double roundLot) {
        this.roundLot = roundLot;
    }

    /**
     * Precision, increment and lot size are ignored, so instruments with the same id but different
     * settings are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean same;
        if (this == o) {
            same = true;
        } else if (o == null || getClass() != o.getClass()) {
            same = false;
        } else {
            InstrumentModel that = (InstrumentModel) o;
            if (!id.equals(that.id)) {
                same = false;
            } else {
                same = true;
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

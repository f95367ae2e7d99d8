/*
 * Identifies an instrument by exchange and symbol, kept both as the two parts and as the joined
 * form exchange + "__" + symbol. One constructor joins the parts and the other splits a joined
 * string back into them. Equality and hashing compare only the joined string.
 */
package com.oracle.common.model;

import java.util.regex.Pattern;

/**
 * exchange + ticker
 */
public class ExchangeInstrumentId {
    private static final String SEPARATOR = "__";
    private static final Pattern SEP_PATTERN = Pattern.compile(SEPARATOR);

    public final String exchange;
    public final String symbol;

    private final String asString;

    public ExchangeInstrumentId(String exchange, String symbol) {
        this.exchange = exchange;
        this.symbol = symbol;
        this.asString = exchange + SEPARATOR + symbol;
    }

    public ExchangeInstrumentId(String eid) {
        this.asString = eid;
        // e.g. "EX__SYM" splits into EX and SYM. A symbol containing "__" gives more than two
        // parts and is rejected.
        String[] ids = SEP_PATTERN.split(eid);
        if (ids.length != 2) {
            throw new IllegalArgumentException("Can`t parse exchange + ticker in string : " + eid);
        }
        this.exchange = ids[0];
        this.symbol = ids[1];
    }

    /**
     * Rebuilds the joined string from the two parts.
     */
    public ExchangeInstrumentId copy() {
        return new ExchangeInstrumentId(exchange, symbol);
    }

    @Override
    public String toString() {
        return asString;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {
            ExchangeInstrumentId that = (ExchangeInstrumentId) o;
            equal = asString.equals(that.asString);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return asString.hashCode();
    }
}

/*
 * Models a bet read from JSON: stake, odds, start and end timestamps, start and end prices,
 * transaction hashes and string flags for the outcome. getStatus turns the flags into one of the
 * five status constants, and toString builds a one-line summary. Both compute their result on the
 * first call and keep it in a field. Setters do not clear those cached values, so changes made
 * after the first call are not reflected.
 */
package com.oracle.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oracle.common.Constant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Option implements Serializable {

    /**
     * These are the values getStatus returns; compare them with equals.
     */
    public static final String PENDING = "pending";
    public static final String DRAW = "draw";
    public static final String WON = "won";
    public static final String LOST = "lost";
    public static final String DENIED = "denied";

    @JsonAutoDetect
    public static class OptionsResult extends ArrayList<Option> implements Serializable {

        /**
         * Lets a JSON array deserialize straight into a list of options; a null list makes addAll
         * throw.
         */
        @JsonCreator
        public OptionsResult(List<Option> list) {
            addAll(list);
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so toString formats with this shared instance under its
     * lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(Constant.DATE_FORMAT_FULL);

    private String id;

    private String returnAddress;

    private BigDecimal amount;

    private BigDecimal odds;

    private Long beginTimestamp;

    private String betHash;

    /**
     * The flags isdenied, ispending, isdraw and iswon count as set only when equal to "1"; any
     * other value means not set.
     */
    private String ispending;

    private BigDecimal pricebegin;

    private BigDecimal priceend;

    private String iswon;

    private String isdraw;

    private Long endTimestamp;

    private String payoutHash;

    private String isdenied;

    private String bettype;

    /**
     * Filled by the first getStatus call and reused after that.
     */
    private String status;

    /**
     * Holds the summary built by the first toString call; null means it has not been built yet.
     */
    private String toString = null;

    public Option() {
    }

    /**
     * Jackson binds each argument by the camelCase key in its annotation, not by the snake_case
     * parameter name.
     */
    @JsonCreator
    public Option(@JsonProperty("id") String id,
                  @JsonProperty("returnAddress") String return_address, @JsonProperty("amount") BigDecimal amount,
                  @JsonProperty("odds") BigDecimal odds, @JsonProperty("beginTimestamp") Long begin_timestamp,
                  @JsonProperty("betHash") String bet_hash, @JsonProperty("ispending") String ispending,
                  @JsonProperty("pricebegin") BigDecimal pricebegin, @JsonProperty("priceend") BigDecimal priceend,
                  @JsonProperty("iswon") String iswon, @JsonProperty("isdraw") String isdraw,
                  @JsonProperty("endTimestamp") Long end_timestamp, @JsonProperty("payoutHash") String payout_hash,
                  @JsonProperty("isdenied") String isdenied, @JsonProperty("bettype") String bettype) {
        this.id = id;
        this.returnAddress = return_address;
        this.amount = amount;
        this.odds = odds;
        this.beginTimestamp = begin_timestamp;
        this.betHash = bet_hash;
        this.ispending = ispending;
        this.pricebegin = pricebegin;
        this.priceend = priceend;
        this.iswon = iswon;
        this.isdraw = isdraw;
        this.endTimestamp = end_timestamp;
        this.payoutHash = payout_hash;
        this.isdenied = isdenied;
        this.bettype = bettype;
    }

    @Override
    public String toString() {
        if (toString == null) {
            // beginTimestamp is in seconds and is scaled to milliseconds here; with none the
            // date prints as XXXX.
            Date date = beginTimestamp != null ? new Date(beginTimestamp * 1000L) : null;
            // The shared format uses the JVM default time zone and locale; e.g. a timestamp of 60
            // seconds prints as 01 Jan 00:01:00 under UTC in an English locale.
            String dateFormatted;
            synchronized (DATE_FORMAT) {
                dateFormatted = date != null ? DATE_FORMAT.format(date) : "XXXX";
            }
            // Strips trailing zeros so 1.50000000 prints as 1.5; a missing amount prints as null.
            String fineAmount = amount != null ? amount.stripTrailingZeros().toPlainString() : null;
            // e.g. amount 1.50, bettype up and odds 1.9 give "1.5 BTC; up; 1.9; " followed by the
            // date and ";". Odds prints through BigDecimal toString, so its trailing zeros stay.
            toString = String.format("%s BTC; %s; %s; %s;", fineAmount, bettype, odds, dateFormatted);
        }
        return toString;
    }

    public String getStatus() {
        // e.g. isdenied "0", ispending "0", isdraw null and iswon "1" give WON; if none of the
        // four flags is set, the result is LOST.
        if (status == null) {
            // Order sets priority: denied, then pending, then draw, then won, else lost. A
            // missing flag counts as not set.
            if ("1".equals(isdenied)) {
                status = DENIED;
            } else if ("1".equals(ispending)) {
                status = PENDING;
            } else if ("1".equals(isdraw)) {
                status = DRAW;
            } else if ("1".equals(iswon)) {
                status = WON;
            } else {
                status = LOST;
            }
        }
        return status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReturnAddress() {
        return returnAddress;
    }

    public void setReturnAddress(String returnAddress) {
        this.returnAddress = returnAddress;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getOdds() {
        return odds;
    }

    public void setOdds(BigDecimal odds) {
        this.odds = odds;
    }

    public Long getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setBeginTimestamp(Long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }

    public String getBetHash() {
        return betHash;
    }

    public void setBetHash(String betHash) {
        this.betHash = betHash;
    }

    public String getIspending() {
        return ispending;
    }

    public void setIspending(String ispending) {
        this.ispending = ispending;
    }

    public BigDecimal getPricebegin() {
        return pricebegin;
    }

    public void setPricebegin(BigDecimal pricebegin) {
        this.pricebegin = pricebegin;
    }

    public BigDecimal getPriceend() {
        return priceend;
    }

    public void setPriceend(BigDecimal priceend) {
        this.priceend = priceend;
    }

    public String getIswon() {
        return iswon;
    }

    public void setIswon(String iswon) {
        this.iswon = iswon;
    }

    public String getIsdraw() {
        return isdraw;
    }

    public void setIsdraw(String isdraw) {
        this.isdraw = isdraw;
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getPayoutHash() {
        return payoutHash;
    }

    public void setPayoutHash(String payoutHash) {
        this.payoutHash = payoutHash;
    }

    public String getIsdenied() {
        return isdenied;
    }

    public void setIsdenied(String isdenied) {
        this.isdenied = isdenied;
    }

    public String getBettype() {
        return bettype;
    }

    public void setBettype(String bettype) {
        this.bettype = bettype;
    }
}

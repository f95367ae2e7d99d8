/*
 * Maps one odds offer from JSON, with snake_case keys such as min_bet, onto string fields; no
 * value is parsed into a number. OddsResult lets a JSON array be read directly as a list of these
 * offers.
 */
package com.oracle.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Odds implements Serializable {

    @JsonAutoDetect
    public static class OddsResult extends ArrayList<Odds> implements Serializable {

        /**
         * Jackson builds the list first and this constructor copies it in; a null list makes
         * addAll throw.
         */
        @JsonCreator
        public OddsResult(List<Odds> list) {
            addAll(list);
        }
    }

    /**
     * Jackson uses the annotated constructor below, while the no-arg constructor and the setters
     * serve other callers.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("min_bet")
    private String minBet;

    @JsonProperty("max_bet")
    private String maxBet;

    @JsonProperty("odds")
    private String odds;

    @JsonProperty("address")
    private String address;

    public Odds() {
    }

    /**
     * Each parameter is bound by its JSON key, so the Java parameter names are free to differ from
     * the keys.
     */
    @JsonCreator
    public Odds(@JsonProperty("type") String type, @JsonProperty("min_bet") String min_bet,
                @JsonProperty("max_bet") String max_bet, @JsonProperty("odds") String odds,
                @JsonProperty("address") String address) {
        this.type = type;
        this.minBet = min_bet;
        this.maxBet = max_bet;
        this.odds = odds;
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMinBet() {
        return minBet;
    }

    public void setMinBet(String minBet) {
        this.minBet = minBet;
    }

    public String getMaxBet() {
        return maxBet;
    }

    public void setMaxBet(String maxBet) {
        this.maxBet = maxBet;
    }

    public String getOdds() {
        return odds;
    }

    public void setOdds(String odds) {
        this.odds = odds;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "Odds{" +
                "type='" + type + '\'' +
                ", minBet='" + minBet + '\'' +
                ", maxBet='" + maxBet + '\'' +
                ", odds='" + odds + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}

/*
 * Describes the remote API for the REST proxy. Each GET path is appended to "api" under the base
 * URI. All four methods take no arguments and may throw IOException.
 */
package com.oracle.android.web;

import com.oracle.common.model.Odds;
import com.oracle.common.model.Option;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * Prefix shared by every endpoint below, resolved against the base URI given to the proxy factory.
 */
@Path("api")
public interface IBTCOracle {

    @GET
    @Path("odds/all_odds.php")
    public Odds.OddsResult getAllOdds() throws IOException;

    @GET
    @Path("closed.php")
    public Option.OptionsResult getClosedOptions() throws IOException;

    @GET
    @Path("running.php")
    public Option.OptionsResult getRunningOptions() throws IOException;

    @GET
    @Path("addresses.php")
    public Odds.OddsResult getAddresses() throws IOException;
}

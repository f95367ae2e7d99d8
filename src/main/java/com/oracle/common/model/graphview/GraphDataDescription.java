/*
 * Identifies one graph series by instrument and time period, with value equality, so a description
 * built anywhere finds the same series in a hash map as one built elsewhere. Both equals and
 * hashCode defer to the instrument's own equals and hashCode, so a non-null instrument is
 * expected.
 */
package com.oracle.common.model.graphview;

import com.oracle.common.model.InstrumentModel;

/**
 * Names one graph series: an instrument at a time period in minutes. Used as a map key.
 */
public class GraphDataDescription {

    private final InstrumentModel instrument;

    private final int timePeriod;

    public GraphDataDescription(InstrumentModel instrument, int timePeriod) {
        this.instrument = instrument;
        this.timePeriod = timePeriod;
    }

    public InstrumentModel getInstrument() {
        return instrument;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (this == o) {
            equal = true;
        } else if (o == null || getClass() != o.getClass()) {
            equal = false;
        } else {
            GraphDataDescription that = (GraphDataDescription) o;
            equal = timePeriod == that.timePeriod && instrument.equals(that.instrument);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Example: one instrument with hash h gives 31h+5 for period 5 and 31h+60 for period 60,
        // so keys for two periods of one instrument stay apart.
        return 31 * instrument.hashCode() + timePeriod;
    }
}

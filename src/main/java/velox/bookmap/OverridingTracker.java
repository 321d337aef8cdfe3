/*
 * Tracker whose position summary can be replaced: when summaryOverride is set it is returned
 * instead of the computed one, which is still computed first.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class OverridingTracker extends velox.bookmap.InstrumentTracker {
    public OverridingTracker(String account, InstrumentInfo instrumentInfo) {
        super(account, instrumentInfo);
        overridden = true;
    }

    @Override
    public InstrumentTracker.PositionSummary getPositionSummary(BookmapApi adapterHost) {
        InstrumentTracker.PositionSummary ps = super.getPositionSummary(adapterHost);
        if (summaryOverride != null) ps = summaryOverride;
        return ps;
    }

}

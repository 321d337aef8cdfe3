/*
 * Connects the historical data dialog to the API for the owning panel's instrument alias: a chosen
 * period requests data from that time, and the available range is read from the API.
 */
package velox.bookmap;

class HistoricalRangeCallbacks implements HistoricalDataDialog.HistoricalDataCallbacks {
    final BookmapGlPanel owner;
    final BookmapApi api;

    HistoricalRangeCallbacks(BookmapGlPanel owner, BookmapApi api) {
        this.owner = owner;
        this.api = api;
    }

    @Override
    public void onPeriodChosen(long timestamp) {
        api.addHistoricalData(owner.instrumentAlias, timestamp);
    }

    @Override
    public velox.common.MutablePair<Long, Long> getRange() {
        return api.getRange(owner.instrumentAlias);
    }
}

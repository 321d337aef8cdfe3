/*
 * Wraps a StatisticKey marker as a statistic record, with the caller's string as the event body
 * and the key's name-weight string as extraData.
 */
package velox.bookmap;

public class StatisticKeyEvent extends StatisticEvent {
    public StatisticKeyEvent(StatisticKey statisticKey, String str) {
        this.type = "marker";
        this.event = str;
        this.extraData = statisticKey.getKey();
    }

    @Override
    public String toString() {
        return "StatisticKeyEvent [event=" + this.event + ", extraData=" + this.extraData + "]";
    }
}

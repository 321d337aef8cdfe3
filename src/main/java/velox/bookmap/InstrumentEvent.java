/*
 * Builds an instrument statistic from an array of at least two strings. Element 0 becomes
 * extraData and element 1 the alias. Three elements add instrument info, four add exchange and
 * type, and any other length keeps only the alias and the live-data flag.
 */
package velox.bookmap;

import java.util.Map;
import java.util.TreeMap;

public class InstrumentEvent extends StatisticEvent {
    public InstrumentEvent(String[] strArr, String str) {
        this.extraData = strArr[0];
        this.type = "instrument";
        Map treeMap = new TreeMap();
        treeMap.put("ALIAS", strArr[1]);
        if (strArr.length == 3) {
            treeMap.put("INSTRUMENT_INFO", strArr[2]);
        } else if (strArr.length == 4) {
            treeMap.put("EXCHANGE", strArr[2]);
            treeMap.put("TYPE", strArr[3]);
        }
        treeMap.put("IS_DATA_LIVE", str);
        this.event = GSON.toJson(treeMap);
    }
}

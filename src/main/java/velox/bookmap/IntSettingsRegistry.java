/*
 * A process-wide map from string keys to int values, shared through static methods and wrapped for
 * synchronized access.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IntSettingsRegistry {
  
  private static Map<String, Integer> values = Collections.synchronizedMap(new HashMap<>());
  
  public static void put(String key, int value) {
    values.put(key, value);
  }
  
  
  public static int getInt(String key, int defaultValue) {
    return values.getOrDefault(key, defaultValue);
  }

}

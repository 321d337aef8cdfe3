/*
 * Holds a sorted map from string keys to BoolStringMap entries.
 */
package velox.bookmap;

import java.util.TreeMap;

class LicenseIndex {
    TreeMap<String, BoolStringMap> entries = new TreeMap<>();
}

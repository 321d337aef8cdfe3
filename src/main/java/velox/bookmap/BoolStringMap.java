/*
 * Wraps a TreeMap with Boolean keys, so false sorts before true.
 */
package velox.bookmap;

import java.util.TreeMap;

class BoolStringMap
{
	TreeMap<Boolean, String> values=new TreeMap<Boolean, String>();
}

/*
 * Shares a string key under which the info panel left offset is read or stored.
 */
package velox.embedded;

public class EmbeddedConstants {

	public static final String INFO_PANEL_LEFT_OFFSET = "bookmap.INFO_PANEL_LEFT_OFFSET";

}

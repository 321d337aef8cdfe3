/*
 * LinesPanelLayer that can also be updated with a time interval in seconds.
 */
package velox.bookmap;

public interface TimeLineApi extends LinesPanelLayer {

	public abstract void update(int timeIntervalSec);

}

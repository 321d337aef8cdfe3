/*
 * Records a detach id, a preferred index and the ColumnSettings for a column. A new instance
 * starts with id 0, index 0 and null column settings.
 */
package velox.config.beans;

public class DetachedColumnSettings {

	private long detachId;
	private int prefferedIndex;
	private ColumnSettings columnSettings;
	
	public DetachedColumnSettings() {
		
	}
	
	public DetachedColumnSettings(DetachedColumnSettings other) {
		detachId = other.detachId;
		prefferedIndex = other.prefferedIndex;
		// Shares the same ColumnSettings object with other instead of copying it, so changes made
		// through either instance show in both.
		columnSettings = other.columnSettings;
	}
	
	public long getDetachId() {
		return detachId;
	}

	public void setDetachId(long detachId) {
		this.detachId = detachId;
	}

	public int getPrefferedIndex() {
		return prefferedIndex;
	}

	public void setPrefferedIndex(int prefferedIndex) {
		this.prefferedIndex = prefferedIndex;
	}

	public ColumnSettings getColumnSettings() {
		return columnSettings;
	}

	public void setColumnSettings(ColumnSettings columnSettings) {
		this.columnSettings = columnSettings;
	}
}

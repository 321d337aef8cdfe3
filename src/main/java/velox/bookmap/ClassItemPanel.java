/*
 * An ItemPanel whose type string comes from Class.toString, so it reads like "class" or
 * "interface" followed by the full name.
 */
package velox.bookmap;

import java.awt.event.ActionListener;

public class ClassItemPanel extends ItemPanel {

	public ClassItemPanel(String name, boolean inverted, boolean withButton, ActionListener buttonAction, String id, Class<?> type) {
		super(name, inverted, withButton, buttonAction, id, type.toString());
	}
}

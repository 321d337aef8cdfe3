/*
 * Replaces the system AWT event queue with one that screens window events before dispatch. On
 * macOS it also turns a control plus left click into a right click. install pushes an instance
 * onto the system queue, so every later event passes through dispatchEvent.
 */
package velox.bookmap;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class MacEventQueue extends EventQueue {
	/**
	 * Looked up once by reflection when the class loads. If the lookup fails, class initialization
	 * throws.
	 */
	private static final Method getOppositeWindowMethod;

	static {
		try  {
			getOppositeWindowMethod = WindowEvent.class.getMethod("getOppositeWindow");
		} catch (NoSuchMethodException | SecurityException e) {
			throw new RuntimeException("#getOppositeWindow not found", e);
		}
	}

	public static void install() {
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new MacEventQueue());
	}

	@Override
	protected void dispatchEvent(AWTEvent event) {
		
		if (event instanceof WindowEvent) {
			Object object;
			try {
				object = getOppositeWindowMethod.invoke(event);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new RuntimeException("Failed to extract oposite window", e);
			}
			
			// A window event whose opposite window is non-null but not a Window is logged and
			// dropped instead of dispatched.
			if ((object != null) && (!(object instanceof Window))) {
				Log.warn("WindowEvent#getOppositeWindow or WindowEvent#getWindow is not an instance of java.awt.Window");
				
				return;
			}
		}
		
		super.dispatchEvent(translateMacRightClick(event));
	}

	private AWTEvent translateMacRightClick(AWTEvent event) {
		if (SystemUtils.IS_OS_MAC) {
			// Events with a click count of 0, such as moves, pass through unchanged.
			if (event instanceof MouseEvent && ((MouseEvent) event).getClickCount() > 0) {
				MouseEvent mouseEvent = (MouseEvent) event;
				// The modifiers must be exactly button 1 plus control, so adding shift or another
				// key leaves the event unchanged.
				if (mouseEvent.getButton() == MouseEvent.BUTTON1
						&& mouseEvent.getModifiers() == (MouseEvent.BUTTON1_MASK | MouseEvent.CTRL_MASK)) {
					// The copy keeps the component, id, time, position, count and popup flag, but
					// reports button 3 with only BUTTON3_MASK, so control is dropped.
					event = new MouseEvent(mouseEvent.getComponent(), mouseEvent.getID(), mouseEvent.getWhen(),
							MouseEvent.BUTTON3_MASK, mouseEvent.getX(), mouseEvent.getY(),
							mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), MouseEvent.BUTTON3);
				}
			}
		}
		return event;
	}
}

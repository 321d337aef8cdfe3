/*
 * Unchecked subtype of OpenGlException that only passes its message to the superclass.
 */
package velox.opengl.painter.exception;

public class OpenGlLagException extends OpenGlException {

	public OpenGlLagException(String message) {
		super(message);
	}

}

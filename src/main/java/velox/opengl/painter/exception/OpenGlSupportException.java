/*
 * Unchecked subtype of OpenGlException whose constructor just forwards the message upward.
 */
package velox.opengl.painter.exception;

public class OpenGlSupportException extends OpenGlException {

	public OpenGlSupportException(String message) {
		super(message);
	}

}

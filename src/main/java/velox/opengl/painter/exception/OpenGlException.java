package velox.opengl.painter.exception;

/**
 * Base exception for errors of the OpenGL painter.
 *
 */
public class OpenGlException extends RuntimeException{
	
	/**
	 * Unchecked, so painter failures need no throws clauses at call sites.
	 */
	public OpenGlException(String message) {
		super(message);
	}

}

/*
 * Message carrying one boolean flag, public and changeable after construction.
 */
package velox.bookmap;

public class FlagMessage implements InjectionMessageBase {
	public boolean flag;
	
	public FlagMessage(boolean flag) {
		this.flag = flag;
	}
}

/*
 * Immutable message pairing a boolean flag with an alias string; both are set once in the
 * constructor and only read afterwards.
 */
package velox.bookmap;

public class AliasedFlagMessage implements InjectionMessageBase {
	private final boolean flag;
	private final String alias;
	
	public AliasedFlagMessage(String alias, boolean flag) {
		this.flag = flag;
		this.alias = alias;
	}

	public boolean getFlag() {
		return flag;
	}

	public String getAlias() {
		return alias;
	}
}

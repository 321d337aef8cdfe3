/*
 * Pairs a layer with an integer index, both set once in the constructor and only read through the
 * getters.
 */
package velox.bookmap;

public class PlacedComponent {

	private final BaseLayer component;
	private final int index;

	public PlacedComponent(BaseLayer component, int index) {
		super();
		this.component = component;
		this.index = index;
	}

	public BaseLayer getComponent() {
		return component;
	}

	public int getIndex() {
		return index;
	}
}

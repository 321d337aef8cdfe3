/*
 * A text label anchored at a timestamp and price, with an optional blinking cursor. getDisplayText
 * replaces the character at blinkIndex with '_' during the first 350 ms of each 700 ms cycle, and
 * a blinkIndex of -1 turns this off.
 */
package velox.bookmap;

public class TextAnnotation extends AbstractBookmapItem {
	private String text;
	private int blinkIndex;

	public TextAnnotation(TimePoint tp, String text, int blinkIndex, DrawingStyle style) {
		this(tp.time, tp.price, text, blinkIndex, style);
	}

	public TextAnnotation(long timestamp, double price, String text, int blinkIndex, DrawingStyle style) {
		super(style);
		this.timestamp = timestamp;
		this.price = price;
		this.text = text;
		this.blinkIndex = blinkIndex;
		setIndex(2);
	}

	@Override
	public TimePriceShape getItemAt(long timestamp, double price) {
		long width = (long) (11 * getDisplayText().length());
		return new RectangleShape(this.timestamp, this.price, width * timestamp, 16 * price);
	}

	public long getTime() {
		return timestamp;
	}

	public double getPrice2() {
		return price;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public String getDisplayText() {
		String text = this.text;
		if (((System.currentTimeMillis() % 700) < 350) && (blinkIndex != -1)) {
			StringBuffer temp = new StringBuffer(text);
			// If blinkIndex equals the text length, an underscore is appended. A larger index
			// throws StringIndexOutOfBoundsException.
			temp.replace(blinkIndex, blinkIndex + 1, "_");
			text = temp.toString();
		}
		return text;
	}
}

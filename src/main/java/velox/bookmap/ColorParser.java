/*
 * Turns text into java.awt.Color values. Strings starting with #, 0x or 0X are decoded as hex. Any
 * other text is looked up first as a public field of java.awt.Color and then in a small table of
 * extra names. Empty input or an unknown name yields the caller-supplied default.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Support for convenient parsing of Color values from Strings.
 *
 */
public class ColorParser {
	private final Color defaultColor;
	
	public ColorParser(Color defaultColor) {
		this.defaultColor = defaultColor;
	}

	/**
	 * Extra names that Color lacks as constants; the keys are lower case with underscores, the
	 * same form parseNamedColor builds for its fallback lookup.
	 */
	private final Map<String, Color> namedColors = Collections.unmodifiableMap(new ConcurrentHashMap<String, Color>() {
		{
			this.put("light_blue", new Color(173, 216, 230));
			this.put("brown", new Color(165, 42, 42));
			this.put("grey", Color.GRAY);
			this.put("light_grey", Color.LIGHT_GRAY);
		}
	});

	public ColorParser() {
		this(Color.WHITE);
	}

	public Color parseNamedColor(String fromString, Color defaultColor) {
		Color result = null;
		if (StringUtils.isNotEmpty(fromString)) {
			try {
				// Reflection resolves a trimmed, upper-cased name such as " red " to Color.RED; an
				// unknown name throws NoSuchFieldException, which sends control to the table
				// lookup below.
				result = (Color) Color.class.getField(StringUtils.upperCase(StringUtils.trim(fromString))).get(null);
			} catch (Exception e) {
				// Fallback key: trimmed, lower-cased, and each run of whitespace turned into an
				// underscore, so "Light Blue" becomes light_blue.
				result = this.namedColors.get(StringUtils.lowerCase(StringUtils.trim(fromString)).replaceAll("\\s+", "_"));
			}
		}
		// return the first non null result, resorting back to the default color
		return ObjectUtils.firstNonNull(result, defaultColor);
	}
	
	public Color parseHexColor(final String fromHexString, final Color defaultColor) throws NumberFormatException {
		Color result = null;

		if (StringUtils.isNotEmpty(fromHexString)) {
			// Color.decode throws NumberFormatException for malformed text; it reaches the caller
			// instead of producing the default.
			result = Color.decode(StringUtils.trim(fromHexString));
		}
		return ObjectUtils.defaultIfNull(result, defaultColor);
	}
	
	public Color parseColor(final String fromString, final Color defaultColor) throws NumberFormatException {
		Color result = null;
		if (StringUtils.isNotEmpty(fromString)) {
			String color = StringUtils.trim(fromString);
			if (color.startsWith("#") || color.startsWith("0X") || color.startsWith("0x")) {
				// The untrimmed string is passed on; parseHexColor trims it again before decoding.
				result = parseHexColor(fromString, defaultColor);
			} else {
				result = parseNamedColor(fromString, defaultColor);
			}
		}
		return ObjectUtils.firstNonNull(result, defaultColor);
	}
}

package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

public class GenericTypeParser {
	
	/**
	 * Returns the text pieces that follow a closing '>' of a tag; text before the first '<' is dropped.
	 */
	public static List<String> parseTypeArguments(String typeWantedAliases) {
		List<String> typeWantedAliasesList = new ArrayList<>();
		String[] splitted = typeWantedAliases.split("<");
		for (int i = 0; i < splitted.length; i++) {
			// Restoring '<' marks each piece's tag part so the '>' split can drop it. For example,
			// "a<b>c<d>e" yields c and e. split drops trailing empty strings, so "<b>" adds
			// nothing.
			splitted[i] = "<" + splitted[i];
		}
		for (String subStr : splitted) {
			for (String s : subStr.split(">") ) {
				if (!s.contains("<")) {
					typeWantedAliasesList.add(s);
				}
			}
		}
		return typeWantedAliasesList;
	}
}

/*
 * Supplies the range-selection tool and, through DimensionProvider, a size.
 */
package velox.bookmap;

public interface RangeSelectionHost extends DimensionProvider {

    RangeSelectionTool getRangeSelection();
}

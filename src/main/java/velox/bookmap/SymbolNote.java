/*
 * Note extended with the symbol taken from a CSV row and an optional diameter, both included in
 * equality and hashing.
 */
package velox.bookmap;

import velox.opengl.painter.data.Note;

public class SymbolNote extends Note {
    public String symbol;
    public Integer diameter;
    
    public SymbolNote() {
        super();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Null fields add 0, and the multiplier 31 mixes each field into the parent's hash,
        // covering the same fields equals compares.
        result = prime * result + ((diameter == null) ? 0 : diameter.hashCode());
        result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The exact class comparison means a SymbolNote never equals a subclass instance or a
        // plain Note.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SymbolNote other = (SymbolNote) obj;
        if (diameter == null) {
            if (other.diameter != null) {
                return false;
            }
        } else if (!diameter.equals(other.diameter)) {
            return false;
        }
        if (symbol == null) {
            if (other.symbol != null) {
                return false;
            }
        } else if (!symbol.equals(other.symbol)) {
            return false;
        }
        return true;
    }
}

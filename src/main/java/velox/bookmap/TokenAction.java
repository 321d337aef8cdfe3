package velox.bookmap;

public enum TokenAction {

    GET,
    KICK;
    
    /**
     * Parse presence of value in the enum, while allow lower-case representations
     *
     * @param value read value
     * @return value of the enum
     */
    public static TokenAction valueOfLoose(String value) {
        // Accepts any case and dashes, so "kick" parses to KICK. toUrlPart produces the same form
        // back.
        String upperCased = value.toUpperCase().replace('-', '_');
        try {
            return TokenAction.valueOf(upperCased);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown value: " + value, e);
        }
    }
    
    /**
     * Lower case with dashes, e.g. KICK becomes "kick".
     */
    public String toUrlPart() {
        return this.name().toLowerCase().replace("_", "-");
    }

}

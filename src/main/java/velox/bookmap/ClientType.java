package velox.bookmap;

public enum ClientType {

    DESKTOP(0),
    WIDGET(1),
    REPLAY(2);
    
    /**
     * Numeric form used in place of the name. It must stay unique, since valueOf(int) returns the
     * first match.
     */
    public final int code;
    
    private ClientType(int code) {
        this.code = code;
    }

    /**
     * Finds the enum value with the given code
     *
     * @param code of token type
     * @return value corresponding to the passed code
     * @throws IllegalArgumentException if no value has this code
     */
    public static ClientType valueOf(int code) {
        for (ClientType tokenType : ClientType.values()) {
            if (tokenType.code == code) {
                return tokenType;
            }
        }
        // Unknown codes fail loudly; there is no fallback value.
        throw new IllegalArgumentException("Unknown token code " + code);
    }
}

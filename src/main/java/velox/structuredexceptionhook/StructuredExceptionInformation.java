/*
 * Holds one native exception report as three numeric values and an array, and renders them as a
 * single line of text.
 */
package velox.structuredexceptionhook;

import java.util.Arrays;

/**
 * Encapsulates native exception information.
 */
public class StructuredExceptionInformation {
    
    private long exceptionCode;
    private long exceptionFlags;
    private long exceptionAddress;
    private long[] exceptionInformation;
    
    @Override
    public String toString() {
        
        // Negative values print as two's complement hex, so -1 shows as 0xffffffffffffffff, and a
        // null array prints as null.
        return String.format("ExceptionCode=0x%x, "
                + "ExceptionFlags=0x%x, "
                + "ExceptionAddress=0x%x, "
                + "ExceptionInformation=%s",
                exceptionCode, exceptionFlags, exceptionAddress, 
                Arrays.toString(exceptionInformation));
    }
}

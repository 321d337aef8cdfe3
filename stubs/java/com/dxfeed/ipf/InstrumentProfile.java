package com.dxfeed.ipf;

/**
 * Stand-in for the dxFeed instrument profile, a data-feed library that no public registry serves.
 * Carries only what the program's callers use: the instrument's symbol.
 */
public class InstrumentProfile {
    private String symbol = "";

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol == null ? "" : symbol;
    }
}

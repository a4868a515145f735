package com.dortaria.diffusion.client.types;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * One error found while parsing an expression.
 */
@Immutable
public final class ErrorReport implements Serializable {

    private final String theMessage;
    private final int theLine;
    private final int theColumn;

    /**
     * Constructor.
     *
     * @param message what is wrong
     * @param line the line, from 1
     * @param column the column, from 1
     */
    public ErrorReport(String message, int line, int column) {
        theMessage = message;
        theLine = line;
        theColumn = column;
    }

    @Override
    public String toString() {
        return theMessage + " at line " + theLine + " column " + theColumn;
    }
}

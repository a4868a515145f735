package com.dortaria.diffusion.dsl;

import java.util.List;

import com.dortaria.diffusion.client.types.ErrorReport;

/**
 * Thrown when an expression cannot be parsed; carries at least one error report.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors the errors found, at least one
     */
    public ParserException(List<ErrorReport> errors) {
        super(errors.toString());
        if (errors.isEmpty()) {
            throw new IllegalArgumentException("No error reports");
        }
        theErrors = List.copyOf(errors);
    }

    /**
     * @return the errors found
     */
    public final List<ErrorReport> getErrors() {
        return theErrors;
    }
}

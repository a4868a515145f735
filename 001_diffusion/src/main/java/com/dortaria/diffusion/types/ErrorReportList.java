package com.dortaria.diffusion.types;

import java.io.Serializable;
import java.util.List;

import com.dortaria.diffusion.client.types.ErrorReport;

import net.jcip.annotations.Immutable;

/**
 * The errors an operation reports; empty when it succeeded.
 */
@Immutable
public final class ErrorReportList implements Serializable {

    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param errors the errors
     */
    public ErrorReportList(List<ErrorReport> errors) {
        theErrors = List.copyOf(errors);
    }

    /**
     * @return the errors
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public String toString() {
        return theErrors.toString();
    }
}

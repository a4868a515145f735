package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** The number of sessions a filter request acted on, or the errors of a filter that did not parse. */
public final class CountOrParserErrors implements Serializable {
    private final int count;
    private final List<ErrorReport> errors;

    /** Constructor for a count. */
    public CountOrParserErrors(int count) {
        this.count = count;
        this.errors = Collections.emptyList();
    }

    /** Constructor for parser errors. */
    public CountOrParserErrors(List<ErrorReport> errors) {
        this.count = 0;
        this.errors = errors;
    }

    /** @return the number of sessions */
    public int getCount() {
        return count;
    }

    /** @return the parser errors; empty for a count */
    public List<ErrorReport> getErrors() {
        return errors;
    }
}

package com.dortaria.diffusion.command.commands.topics;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request naming something and giving a text for it: a topic view's name and specification, or a time
 * series topic's path and a range expression.
 */
@Immutable
public final class NamedTextRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String text;

    /** Constructor. */
    public NamedTextRequest(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /** @return the name or path */
    public String getName() {
        return name;
    }

    /** @return the specification or expression */
    public String getText() {
        return text;
    }
}

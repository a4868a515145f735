package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A script of commands that update a security store.
 */
@Immutable
public final class SecurityCommandScript implements Serializable {

    private final String script;

    /**
     * Constructor.
     *
     * @param script the script text
     */
    public SecurityCommandScript(String script) {
        this.script = script;
    }

    /** @return the script text */
    public String getScript() {
        return script;
    }
}

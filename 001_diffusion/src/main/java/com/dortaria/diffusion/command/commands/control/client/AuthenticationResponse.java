package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A registered authenticator's answer: to allow the session, with its roles and the properties it takes, to
 * deny it, or to abstain and leave the decision to the next authenticator.
 *
 * @param decision the decision
 * @param roles the roles of an allowed session
 * @param properties the properties an allowed session takes
 */
public record AuthenticationResponse(Decision decision, Set<String> roles, Map<String, String> properties)
    implements Serializable {

    /** An authenticator's decision. */
    public enum Decision {
        /** The session is authenticated. */
        ALLOW,
        /** The session is refused. */
        DENY,
        /** The next authenticator decides. */
        ABSTAIN
    }
}

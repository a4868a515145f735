package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;
import java.util.Map;

/**
 * What the server asks a registered authenticator about a session that authenticates.
 *
 * @param principal the principal the session names
 * @param credentials the password the session gives, or null
 * @param sessionProperties the session's properties with those it proposes
 */
public record AuthenticationRequest(String principal, String credentials, Map<String, String> sessionProperties)
    implements Serializable {
}

package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.session.SessionId;

import java.io.Serializable;
import java.util.Set;

/** A request to remove and add roles of one session. */
public final class ChangeAuthorisationRolesRequest implements Serializable {
    private final SessionId sessionId;
    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /** Constructor. */
    public ChangeAuthorisationRolesRequest(SessionId sessionId, Set<String> rolesToRemove, Set<String> rolesToAdd) {
        this.sessionId = sessionId;
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    /** @return the session */
    public SessionId getSessionId() {
        return sessionId;
    }

    /** @return the roles to remove */
    public Set<String> getRolesToRemove() {
        return rolesToRemove;
    }

    /** @return the roles to add */
    public Set<String> getRolesToAdd() {
        return rolesToAdd;
    }
}

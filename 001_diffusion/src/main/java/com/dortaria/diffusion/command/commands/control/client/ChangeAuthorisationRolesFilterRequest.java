package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;
import java.util.Set;

/** A request to remove and add roles of every session matching a filter. */
public final class ChangeAuthorisationRolesFilterRequest implements Serializable {
    private final String filter;
    private final Set<String> rolesToRemove;
    private final Set<String> rolesToAdd;

    /** Constructor. */
    public ChangeAuthorisationRolesFilterRequest(String filter, Set<String> rolesToRemove, Set<String> rolesToAdd) {
        this.filter = filter;
        this.rolesToRemove = rolesToRemove;
        this.rolesToAdd = rolesToAdd;
    }

    /** @return the session filter */
    public String getFilter() {
        return filter;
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

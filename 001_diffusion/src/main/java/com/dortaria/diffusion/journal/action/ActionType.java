package com.dortaria.diffusion.journal.action;

/** The actions the journal records. */
public enum ActionType {
    /** A session connected. */
    CLIENT_CONNECTION_ACTION("client-connection"),
    /** A session released a session lock. */
    RELEASE_SESSION_LOCK_ACTION("release-session-lock");

    private final String id;

    ActionType(String id) {
        this.id = id;
    }

    /** @return the action's id */
    public String getId() {
        return id;
    }
}

package com.dortaria.diffusion.journal.journaler;

import java.util.Map;

/** Records actions in the journal. */
public interface ActionJournaler {
    /** Records an action with its context and details, and the failure if it failed (else null). */
    void journal(String actionId, Map<String, Object> context, Map<String, ?> details, Throwable failure);

    /** @return whether a journaler is present and records the action */
    boolean isJournalerAndActionJournalingEnabled(String actionId);
}

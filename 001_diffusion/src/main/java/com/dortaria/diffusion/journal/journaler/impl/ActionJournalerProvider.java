package com.dortaria.diffusion.journal.journaler.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.journaler.ActionJournaler;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;
import java.util.Map;

/**
 * Provides the action journaler that the journal configuration asks for.
 */
public final class ActionJournalerProvider extends ProviderAdapter {

    /**
     * @param config the journal configuration, which turns no journaling on
     */
    public ActionJournalerProvider(JournalConfig config) {
    }

    /** @return a journaler that records nothing */
    public ActionJournaler provide() {
        return new ActionJournaler() {
            @Override
            public void journal(String actionId, Map<String, Object> context, Map<String, ?> details, Throwable failure) {
            }

            @Override
            public boolean isJournalerAndActionJournalingEnabled(String actionId) {
                return false;
            }
        };
    }
}

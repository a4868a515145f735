package com.dortaria.diffusion.journal.repository.impl;

import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

/**
 * Provides the repository of the actions' journaling status.
 */
public final class ActionJournalingStatusRepositoryProvider extends ProviderAdapter {

    /**
     * @param config the journal configuration
     * @param directories where the server keeps its files
     */
    public ActionJournalingStatusRepositoryProvider(JournalConfig config, Directories directories) {
    }

    /** @return the repository */
    public ActionJournalingStatusRepository provide() {
        return new ActionJournalingStatusRepository();
    }
}

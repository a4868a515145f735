/*
 * Keeps topic view models in topic-views.store through TopicViewPersistenceSerialiser, looked up
 * by view name; it also serves as the TopicViewFileStore that topic view management depends on.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.TopicViewFileStore;

import net.jcip.annotations.ThreadSafe;

/**
 * The stored topic views, keyed by name.
 */
@ThreadSafe
public final class TopicViewFileStoreImpl extends AbstractFileStore<TopicViewModel> implements TopicViewFileStore {

    /** Constructor. */
    public TopicViewFileStoreImpl(Directories directories, TopicViewPersistenceSerialiser serialiser) {
        super(directories, "topic-views.store", serialiser, TopicViewModel::getName);
    }
}

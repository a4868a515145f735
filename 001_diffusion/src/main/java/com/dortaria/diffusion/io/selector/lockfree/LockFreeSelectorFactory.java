package com.dortaria.diffusion.io.selector.lockfree;

import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;

/**
 * Makes selectors whose task queues take no lock.
 */
public final class LockFreeSelectorFactory implements UnifiedSelectorFactory {

    /** The size of a selector's task queue in the server. */
    public static final int SERVER_TASK_QUEUE_SIZE = 1024;

    /**
     * @param taskQueueSize the size of a selector's task queue
     */
    public LockFreeSelectorFactory(int taskQueueSize) {
    }
}

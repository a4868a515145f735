package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.command.server.v4.RoutingDispatcher;

/**
 * Removes topics across the cluster. No code removes topics through it yet.
 */
public final class ReplicationTopicRemovalServices {

    private volatile RoutingDispatcher theRemovalDispatcher;
    private volatile RoutingDispatcher theCheckDispatcher;

    /**
     * @param removalDispatcher dispatches removals to the partition owners
     * @param checkDispatcher dispatches removal checks to the partition owners
     */
    public void initialise(RoutingDispatcher removalDispatcher, RoutingDispatcher checkDispatcher) {
        theRemovalDispatcher = removalDispatcher;
        theCheckDispatcher = checkDispatcher;
    }
}

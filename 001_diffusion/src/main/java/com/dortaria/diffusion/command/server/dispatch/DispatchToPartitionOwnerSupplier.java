package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.command.server.v4.RoutingDispatcher;

/**
 * Supplies the {@link RoutingDispatcher} lazily, breaking a cycle of dependencies.
 */
@FunctionalInterface
public interface DispatchToPartitionOwnerSupplier {

    /** @return the dispatcher */
    RoutingDispatcher get();
}

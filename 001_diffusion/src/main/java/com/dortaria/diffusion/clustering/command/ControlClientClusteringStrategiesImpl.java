package com.dortaria.diffusion.clustering.command;

import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;

/**
 * The client control strategies of a server in a cluster. They invoke no services on
 * peers: they act on the local sessions only, as those of a standalone server do.
 */
public final class ControlClientClusteringStrategiesImpl extends NullClientControlClusteringStrategies {
}

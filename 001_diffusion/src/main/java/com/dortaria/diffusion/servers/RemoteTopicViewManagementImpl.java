package com.dortaria.diffusion.servers;

/**
 * The remote topic view management.
 */
public final class RemoteTopicViewManagementImpl implements RemoteTopicViewManagement {
}

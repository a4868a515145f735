package com.dortaria.diffusion.replication.hazelcast.clustering.authentication;

/**
 * Registered by the server when replication is on; no code calls it, so it has no members.
 */
public final class CredentialsMapConfigurator {
}

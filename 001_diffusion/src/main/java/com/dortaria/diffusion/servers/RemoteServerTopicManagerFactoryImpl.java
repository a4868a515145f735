package com.dortaria.diffusion.servers;

/**
 * The remote server topic manager factory.
 */
public final class RemoteServerTopicManagerFactoryImpl {
}

package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.threads.InboundThreadPool;

import net.jcip.annotations.Immutable;

/** What the sessions of one connector share. */
@Immutable
public final class ConnectorContext {
    private final ConnectorConfig configuration;
    private final OutboundQueueConfiguration queueConfiguration;
    private final InboundThreadPool inboundThreadPool;

    /** Constructor. */
    public ConnectorContext(ConnectorConfig configuration, OutboundQueueConfiguration queueConfiguration,
        InboundThreadPool inboundThreadPool) {
        this.configuration = configuration;
        this.queueConfiguration = queueConfiguration;
        this.inboundThreadPool = inboundThreadPool;
    }

    /** @return the connector's configuration */
    public ConnectorConfig getConfiguration() {
        return configuration;
    }

    /** @return the configuration of new sessions' outbound queues */
    public OutboundQueueConfiguration getQueueConfiguration() {
        return queueConfiguration;
    }

    /** @return the threads that run the sessions' inbound work */
    public InboundThreadPool getInboundThreadPool() {
        return inboundThreadPool;
    }
}

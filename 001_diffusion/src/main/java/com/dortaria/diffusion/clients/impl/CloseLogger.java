package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.message.MessageChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs sessions as they close. */
final class CloseLogger {
    private static final Logger LOG = LoggerFactory.getLogger(CloseLogger.class);

    void logClosing(ClientPackageInterface client, MessageChannel channel, CloseReason reason, Throwable cause) {
        if (cause == null) {
            LOG.debug("{} closing: {}", client, reason);
        }
        else {
            LOG.debug("{} closing: {}", client, reason, cause);
        }
    }
}

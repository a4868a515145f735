package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannel;

/** Logs sessions as they close, with the cause if there is one. */
final class CloseLogger {
    private static final I18nLogger LOG = I18nLogger.getLogger(CloseLogger.class);

    void logClosing(ClientPackageInterface client, MessageChannel channel, CloseReason reason, Throwable cause) {
        LOG.debug("CLIENTS_SESSION_CLOSING", client, reason, cause);
    }
}

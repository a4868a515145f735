package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;

/** Rules on close reasons. */
public final class CloseReasonUtils {
    private CloseReasonUtils() {
    }

    /** @return whether a session closed for the reason may be kept for its client to reconnect */
    public static boolean isRecoverable(CloseReason reason) {
        switch (reason) {
        case CONNECTION_LOST:
        case IO_EXCEPTION:
        case CLIENT_UNRESPONSIVE:
            return true;
        default:
            return false;
        }
    }
}

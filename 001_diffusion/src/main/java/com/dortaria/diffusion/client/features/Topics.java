package com.dortaria.diffusion.client.features;

/** The topics feature. */
public interface Topics {
    /** Why a session was unsubscribed. */
    enum UnsubscribeReason {
        /** A control session unsubscribed it. */
        CONTROL
    }
}

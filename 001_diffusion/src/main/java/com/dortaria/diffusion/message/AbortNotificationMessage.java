package com.dortaria.diffusion.message;

/** Tells the client that the server closed its session. */
public final class AbortNotificationMessage implements Message {
    /** The only instance. */
    public static final AbortNotificationMessage INSTANCE = new AbortNotificationMessage();

    private AbortNotificationMessage() {
    }
}

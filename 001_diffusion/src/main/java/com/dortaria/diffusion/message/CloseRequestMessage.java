package com.dortaria.diffusion.message;

/** The client asks to close its session. */
public final class CloseRequestMessage implements Message {
    /** The only instance. */
    public static final CloseRequestMessage INSTANCE = new CloseRequestMessage();

    private CloseRequestMessage() {
    }
}

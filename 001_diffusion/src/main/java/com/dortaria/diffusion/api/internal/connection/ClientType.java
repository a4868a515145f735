package com.dortaria.diffusion.api.internal.connection;

/** The kind of client behind a session. */
public enum ClientType {
    /** A client of the REST interface. */
    REST,
    /** Any other client. */
    OTHER
}

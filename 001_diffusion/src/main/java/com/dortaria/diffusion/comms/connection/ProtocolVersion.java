package com.dortaria.diffusion.comms.connection;

/**
 * The client protocol versions the server speaks, oldest first.
 */
public enum ProtocolVersion {
    /** Protocol 10. */
    PROTOCOL_10_VERSION((byte) 10),
    /** Protocol 25. */
    PROTOCOL_25_VERSION((byte) 25);

    private final byte theVersion;

    ProtocolVersion(byte version) {
        theVersion = version;
    }

    /**
     * @return the version number as sent on the wire
     */
    public byte asByte() {
        return theVersion;
    }

    /**
     * @param other a version
     * @return whether this version is older than the other
     */
    public boolean isEarlierThan(ProtocolVersion other) {
        return theVersion < other.theVersion;
    }

    /**
     * @param other a version
     * @return whether this version is the other or newer
     */
    public boolean isAtLeast(ProtocolVersion other) {
        return !isEarlierThan(other);
    }
}

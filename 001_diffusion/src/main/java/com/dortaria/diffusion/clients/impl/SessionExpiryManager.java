package com.dortaria.diffusion.clients.impl;

/** Closes sessions whose properties give them an expiry time when that time comes. */
public interface SessionExpiryManager {
    /** Starts watching a session that connected. */
    void setExpiry(ClientPackageInterface client);

    /** Watches a session again after its properties changed. */
    void resetExpiry(ClientPackageInterface client);
}

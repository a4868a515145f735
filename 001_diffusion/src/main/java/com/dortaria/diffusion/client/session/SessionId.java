package com.dortaria.diffusion.client.session;

/**
 * Identifies a session.
 */
public interface SessionId {
}

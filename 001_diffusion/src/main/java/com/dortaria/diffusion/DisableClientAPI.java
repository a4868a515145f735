package com.dortaria.diffusion;

import com.dortaria.diffusion.client.impl.SessionGlobals;

/**
 * The session globals of a stopped server: nothing may use the client API any more.
 */
public final class DisableClientAPI extends SessionGlobals {
}

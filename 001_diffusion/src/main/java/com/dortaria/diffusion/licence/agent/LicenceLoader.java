package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

/**
 * Loads the server licence.
 */
public interface LicenceLoader {

    /**
     * @param licence the new licence file
     * @return the outcome of replacing the licence
     */
    ReplaceLicenceResponse reload(byte[] licence);
}

package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;

/**
 * Holds the system authentication model.
 */
public interface SystemAuthenticationStore {

    /** @return the current model */
    SystemAuthenticationModel getModel();

    /** Replaces the model. */
    void setModel(SystemAuthenticationModel model);
}

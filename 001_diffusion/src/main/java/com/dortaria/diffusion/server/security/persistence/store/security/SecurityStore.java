package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;

/**
 * Holds the security model.
 */
public interface SecurityStore {

    /** @return the current model */
    SecurityModel getModel();

    /** Replaces the model. */
    void setModel(SecurityModel model);
}

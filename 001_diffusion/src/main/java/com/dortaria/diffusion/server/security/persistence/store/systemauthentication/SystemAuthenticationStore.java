package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;

import java.util.List;

/**
 * Holds the system authentication model.
 */
public interface SystemAuthenticationStore {

    /** @return the current model */
    SystemAuthenticationModel getModel();

    /** Replaces the model. */
    void setModel(SystemAuthenticationModel model);

    /**
     * Runs an update script; the model changes, and the store keeps the script, only if it has no errors.
     *
     * @return the errors
     */
    List<ErrorReport> update(String script);
}

package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Holds the security model.
 */
public interface SecurityStore {

    /** @return the current model */
    SecurityModel getModel();

    /** Replaces the model. */
    void setModel(SecurityModel model);

    /**
     * Runs an update script; the model changes, and the store keeps the script, only if it has no errors.
     *
     * @return the errors
     */
    List<ErrorReport> update(String script);

    /** Adds a listener, told of each change of the model with the old and the new one. */
    void addListener(BiConsumer<SecurityModel, SecurityModel> listener);
}

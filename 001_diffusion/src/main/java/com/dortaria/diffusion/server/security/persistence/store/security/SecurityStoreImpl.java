package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the security model in memory, starting empty.
 */
@ThreadSafe
public class SecurityStoreImpl implements SecurityStore {

    private volatile SecurityModel model = SecurityModel.EMPTY;

    @Override
    public SecurityModel getModel() {
        return model;
    }

    @Override
    public void setModel(SecurityModel model) {
        this.model = model;
    }
}

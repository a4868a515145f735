package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the system authentication model in memory, starting empty.
 */
@ThreadSafe
public class SystemAuthenticationStoreImpl implements SystemAuthenticationStore {

    private volatile SystemAuthenticationModel model = SystemAuthenticationModel.EMPTY;

    @Override
    public SystemAuthenticationModel getModel() {
        return model;
    }

    @Override
    public void setModel(SystemAuthenticationModel model) {
        this.model = model;
    }
}

package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.ScriptFileStore;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the security model, in memory or in {@code etc/Security.store} in the server's home.
 */
@ThreadSafe
public class SecurityStoreImpl extends ScriptFileStore<SecurityModel> implements SecurityStore {

    /** A store in memory, starting empty. */
    public SecurityStoreImpl() {
        super(SecurityModel.EMPTY, SecurityModel::apply, null);
    }

    /** A store in {@code Security.store} in the server's configuration directory. */
    public SecurityStoreImpl(BootstrapConfig config) {
        super(SecurityModel.EMPTY, SecurityModel::apply, config.getConfigurationDirectory().resolve("Security.store"));
    }
}

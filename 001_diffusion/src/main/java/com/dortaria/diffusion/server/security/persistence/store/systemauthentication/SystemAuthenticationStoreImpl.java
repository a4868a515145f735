package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.ScriptFileStore;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds the system authentication model, in memory or in {@code etc/SystemAuthentication.store} in the
 * server's home.
 */
@ThreadSafe
public class SystemAuthenticationStoreImpl extends ScriptFileStore<SystemAuthenticationModel>
    implements SystemAuthenticationStore {

    /** A store in memory, starting empty. */
    public SystemAuthenticationStoreImpl() {
        super(SystemAuthenticationModel.EMPTY, SystemAuthenticationModel::apply, null);
    }

    /** A store in {@code SystemAuthentication.store} in the server's configuration directory. */
    public SystemAuthenticationStoreImpl(BootstrapConfig config) {
        super(SystemAuthenticationModel.EMPTY, SystemAuthenticationModel::apply,
            config.getConfigurationDirectory().resolve("SystemAuthentication.store"));
    }
}

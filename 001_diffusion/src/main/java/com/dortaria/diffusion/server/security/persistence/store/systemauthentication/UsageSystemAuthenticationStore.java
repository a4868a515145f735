package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;

import java.util.ArrayList;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * The system authentication store of a usage collector: it holds its model as the standard store does, starting
 * with the principal and password of the collector's usage configuration and refusing anonymous connections, so
 * that it admits its providers alone. Without a password it admits no one.
 */
@ThreadSafe
public final class UsageSystemAuthenticationStore extends SystemAuthenticationStoreImpl {

    /**
     * @param passwordSchemes the password schemes
     * @param usageConfiguration the licence's usage settings
     */
    public UsageSystemAuthenticationStore(PasswordSchemesImpl passwordSchemes, Map<String, String> usageConfiguration) {
        final UsageCollectorConfig config = new UsageCollectorConfig(usageConfiguration);
        final SystemAuthenticationModel closed =
            SystemAuthenticationModel.EMPTY.apply("anonymous DENY", new ArrayList<>());
        setModel(closed.apply("principal " + config.getPrincipal() + "\npassword " + config.getPrincipal() + " "
            + config.getPassword(), new ArrayList<>()));
    }
}

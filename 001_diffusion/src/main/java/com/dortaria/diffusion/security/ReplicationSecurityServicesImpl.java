package com.dortaria.diffusion.security;

import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;

/**
 * The security services of a server in a cluster. They update this server's stores, as those of
 * a standalone server do; they are not replicated.
 */
public final class ReplicationSecurityServicesImpl extends SecurityServicesImpl {

    /**
     * @param securityStore the security store
     * @param authenticationStore the system authentication store
     */
    public ReplicationSecurityServicesImpl(SecurityStore securityStore, SystemAuthenticationStore authenticationStore) {
        super(securityStore, authenticationStore);
    }
}

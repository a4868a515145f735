package com.dortaria.diffusion.server.security.persistence.store.security;

import net.jcip.annotations.ThreadSafe;

/**
 * The security store of a usage collector: it holds its model as the standard store does.
 */
@ThreadSafe
public final class UsageSecurityStore extends SecurityStoreImpl {
}

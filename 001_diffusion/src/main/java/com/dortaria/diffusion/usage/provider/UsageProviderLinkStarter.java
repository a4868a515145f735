package com.dortaria.diffusion.usage.provider;

import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.ThreadSafe;

/**
 * Opens the usage provider link with the server and closes it when the server stops; the container does not start
 * what its provider adapter makes.
 */
@ThreadSafe
public final class UsageProviderLinkStarter implements Startable {
    private final UsageProviderLink theLink;

    /** @param link the link */
    public UsageProviderLinkStarter(UsageProviderLink link) {
        theLink = link;
    }

    @Override
    public void start() {
        theLink.open();
    }

    @Override
    public void stop() {
        theLink.close();
    }
}

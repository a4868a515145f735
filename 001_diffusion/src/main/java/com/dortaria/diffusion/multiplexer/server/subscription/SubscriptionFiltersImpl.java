package com.dortaria.diffusion.multiplexer.server.subscription;

/**
 * The subscription filters.
 */
public final class SubscriptionFiltersImpl {
}

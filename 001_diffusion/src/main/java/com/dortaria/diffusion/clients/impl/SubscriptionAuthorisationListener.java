package com.dortaria.diffusion.clients.impl;

/**
 * The subscription authorisation listener.
 */
public final class SubscriptionAuthorisationListener {
}

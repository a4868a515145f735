package com.dortaria.diffusion.messaging;

/**
 * The messaging services.
 */
public final class MessagingServicesImpl {
}

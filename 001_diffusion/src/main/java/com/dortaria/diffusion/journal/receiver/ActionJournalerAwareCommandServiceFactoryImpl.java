package com.dortaria.diffusion.journal.receiver;

/**
 * Makes command services that journal their actions.
 */
public final class ActionJournalerAwareCommandServiceFactoryImpl {
}

package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Authenticates a session again as another principal. */
@FunctionalInterface
public interface Reauthenticator {
    /** @return whether the session authenticated, having changed identity if so */
    CompletableFuture<Boolean> validateReauthenticate(ClientPackageInterface client, String principal,
        Credentials credentials, Map<String, String> proposedProperties);
}

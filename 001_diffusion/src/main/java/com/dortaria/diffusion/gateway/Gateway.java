package com.dortaria.diffusion.gateway;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Types of the gateway feature.
 */
public interface Gateway {

    /** Whether the server knows a gateway client that asked to be validated. */
    @Immutable
    final class GatewayValidationResponse implements Serializable {
        private final boolean isValid;

        /** Constructor. */
        public GatewayValidationResponse(boolean valid) {
            isValid = valid;
        }

        /** @return true if the client is known */
        public boolean isValid() {
            return isValid;
        }
    }
}

package com.dortaria.diffusion.client.features;

/**
 * An operation failed: the cluster partition moved during the operation.
 */
public class ClusterRepartitionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail
     */
    public ClusterRepartitionException(String message) {
        super(message);
    }
}

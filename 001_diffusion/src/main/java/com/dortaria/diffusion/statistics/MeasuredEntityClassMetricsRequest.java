package com.dortaria.diffusion.statistics;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request for the metrics of every entity of a class on a server.
 */
@Immutable
public final class MeasuredEntityClassMetricsRequest implements Serializable {
    private final String theServerName;
    private final String theEntityClass;

    /** Constructor. */
    public MeasuredEntityClassMetricsRequest(String serverName, String entityClass) {
        theServerName = serverName;
        theEntityClass = entityClass;
    }

    /** @return the name of the server asked */
    public String getServerName() {
        return theServerName;
    }

    /** @return the entity class */
    public String getEntityClass() {
        return theEntityClass;
    }

    @Override
    public String toString() {
        return theEntityClass + " metrics of " + theServerName;
    }
}

package com.dortaria.diffusion.command.services.definition;

/**
 * Names a command service and types its request and response.
 *
 * @param <Q> the request type
 * @param <R> the response type
 */
public final class ServiceDefinition<Q, R> {
    private final int id;
    private final String name;

    ServiceDefinition(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** @return the service id */
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}

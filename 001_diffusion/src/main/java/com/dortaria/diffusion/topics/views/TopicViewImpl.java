/*
 * Holds a topic view's name, specification and roles as a serializable value that the TopicView
 * getters return unchanged.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A topic view as clients see it.
 */
@Immutable
public final class TopicViewImpl implements TopicView, Serializable {

    private final String name;
    private final String specification;
    private final Set<String> roles;

    /**
     * Constructor.
     */
    public TopicViewImpl(String name, String specification, Set<String> roles) {
        this.name = name;
        this.specification = specification;
        // Set.copyOf keeps a fixed snapshot, so later changes to the caller's set don't show here;
        // it throws on null elements.
        this.roles = Set.copyOf(roles);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        // Example: name "v", specification "s" and roles {r} give "v: s [r]".
        return name + ": " + specification + " " + roles;
    }
}

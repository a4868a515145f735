package com.dortaria.diffusion.command.commands.topics;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request to add a topic at a path from a topic type and properties, with an optional initial value and
 * update constraint.
 */
@Immutable
public final class AddTopicRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final TopicType type;
    private final Map<String, String> properties;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /** Constructor; a null value or constraint is none. */
    public AddTopicRequest(String path, TopicType type, Map<String, String> properties, IBytes value,
        UpdateConstraint constraint) {
        this.path = path;
        this.type = type;
        this.properties = Map.copyOf(properties);
        this.value = value;
        this.constraint = constraint;
    }

    /** @return the topic path */
    public String getPath() {
        return path;
    }

    /** @return the topic type */
    public TopicType getType() {
        return type;
    }

    /** @return the topic properties */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** @return the initial value, or null */
    public IBytes getValue() {
        return value;
    }

    /** @return the constraint, unconstrained if none was given */
    public UpdateConstraint getConstraint() {
        return constraint == null ? Unconstrained.get() : constraint;
    }
}

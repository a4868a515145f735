package com.dortaria.diffusion.command.commands.topics;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A request to set the value of the topic at a path, or apply a delta to it, with an optional update
 * constraint.
 */
@Immutable
public final class TopicUpdateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final DataType<?> dataType;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /** Constructor; a null constraint is none. */
    public TopicUpdateRequest(String path, DataType<?> dataType, IBytes value, UpdateConstraint constraint) {
        this.path = path;
        this.dataType = dataType;
        this.value = value;
        this.constraint = constraint;
    }

    /** @return the topic path */
    public String getPath() {
        return path;
    }

    /** @return the data type of the value */
    public DataType<?> getDataType() {
        return dataType;
    }

    /** @return the value or the binary delta */
    public IBytes getValue() {
        return value;
    }

    /** @return the constraint, unconstrained if none was given */
    public UpdateConstraint getConstraint() {
        return constraint == null ? Unconstrained.get() : constraint;
    }
}

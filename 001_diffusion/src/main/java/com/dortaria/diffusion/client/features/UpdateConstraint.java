package com.dortaria.diffusion.client.features;

import java.io.Serializable;

/**
 * A condition that a topic must meet for an update or add to go ahead.
 */
public interface UpdateConstraint extends Serializable {
}

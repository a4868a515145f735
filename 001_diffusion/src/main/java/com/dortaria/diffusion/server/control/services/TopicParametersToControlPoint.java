package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Resolves a topic control registration to a control point by path, within the points held for the
 * given command service.
 */
@Immutable
public final class TopicParametersToControlPoint extends ParametersToControlPoint<TopicControlRegistrationParameters> {

    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    /**
     * Constructor.
     */
    public TopicParametersToControlPoint() {
        // No action required
    }

    /**
     * Retrieve path scoped {@link ControlRegistry.ControlPoint} at path.
     * Requires {@link GlobalPermission#REGISTER_HANDLER}.
     *
     * @param controlRegistry the control registry
     * @param commandService   the command service definition
     * @param parameters the registration parameters
     * @return the control point
     * @throws UnknownControlPointException if the path could not be resolved to a control point
     */
    @Override
    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    ControlRegistry.ControlPoint toControlPoint(
            final ControlRegistry controlRegistry,
            final ServiceDefinition<?, ?> commandService,
            final TopicControlRegistrationParameters parameters) throws UnknownControlPointException {
        // Only REGISTER_HANDLER is needed here, unlike authenticator registration, which also
        // needs AUTHENTICATE.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Control points are first narrowed to this command service and then resolved by the
        // registration path; a path that resolves to nothing throws UnknownControlPointException.
        final ControlRegistry.PathControlPoints<?, ?> scopedControlRegistry =
            controlRegistry.getPathControlPoints(commandService);
        return scopedControlRegistry.get(parameters.getPath());
    }

    @Override
    String describeType() {
        return "topic node scoped control registration";
    }
}

package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Resolves an authenticator registration to a global control point chosen by the registration
 * name.
 */
@Immutable
public final class AuthenticatorParametersToControlPoint
        extends ParametersToControlPoint<AuthenticatorRegistrationParameters> {

    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.AUTHENTICATE, GlobalPermission.REGISTER_HANDLER);

    /**
     * Constructor.
     */
    public AuthenticatorParametersToControlPoint() {
        // No action required
    }

    /**
     * Retrieve the global {@link com.dortaria.diffusion.control.registry.ControlRegistry.ControlPoint}.
     * Requires {@link GlobalPermission#REGISTER_HANDLER} and {@link GlobalPermission#AUTHENTICATE}.
     *
     * @param controlRegistry the control registry
     * @param commandService the command service definition
     * @param parameters the registration parameters
     * @return the control point
     * @throws UnknownControlPointException if the path could not be resolved to a control point
     */
    @Override
    @GlobalPermissions({ GlobalPermission.REGISTER_HANDLER, GlobalPermission.AUTHENTICATE })
    ControlRegistry.ControlPoint toControlPoint(
            final ControlRegistry controlRegistry,
            final ServiceDefinition<?, ?> commandService,
            final AuthenticatorRegistrationParameters parameters) throws UnknownControlPointException {

        // Both AUTHENTICATE and REGISTER_HANDLER are needed, as the annotation states, and they
        // are checked before the registry is searched.
        AccessControl.check(REQUIRED_PERMISSIONS);
        // Authenticators are looked up by name among the global AUTHENTICATOR control points, not
        // by topic path or by the given command service.
        return controlRegistry.getGlobalControlPoint(CommonServices.AUTHENTICATOR, parameters.getName());
    }

    @Override
    String describeType() {
        return "authenticator registration";
    }
}

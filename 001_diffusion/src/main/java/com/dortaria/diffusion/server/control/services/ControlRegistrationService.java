package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

import net.jcip.annotations.Immutable;

/**
 * Registers the calling session as the handler at the control point of its registration parameters, or
 * deregisters it: {@link AuthenticatorRegistrationParameters} name a global {@link CommonServices#AUTHENTICATOR}
 * point, {@link TopicControlRegistrationParameters} give the path of a {@link CommonServices#MISSING_TOPIC}
 * point. The resolvers check the caller's permissions; parameters that resolve to no point fail as
 * {@link ErrorReason#INVALID_DATA}, and a point that is held refuses a registration as
 * {@link ErrorReason#INCOMPATIBLE_STATE}.
 */
@Immutable
public final class ControlRegistrationService implements CommandService<Object, Void, ClientPackageInterface> {
    private static final AuthenticatorParametersToControlPoint AUTHENTICATORS =
        new AuthenticatorParametersToControlPoint();
    private static final TopicParametersToControlPoint TOPICS = new TopicParametersToControlPoint();

    private final ControlRegistry registry;
    private final SessionsToControlPoints sessions;
    private final boolean register;

    /**
     * Constructor.
     *
     * @param registry the control registry
     * @param sessions the points each session holds
     * @param register true to register, false to deregister
     */
    public ControlRegistrationService(ControlRegistry registry, SessionsToControlPoints sessions, boolean register) {
        this.registry = registry;
        this.sessions = sessions;
        this.register = register;
    }

    @Override
    public void onRequest(ClientPackageInterface session, Object parameters, ServiceCallback<Void> callback) {
        if (parameters instanceof AuthenticatorRegistrationParameters) {
            handle(AUTHENTICATORS, CommonServices.AUTHENTICATOR, (AuthenticatorRegistrationParameters) parameters,
                session, callback);
        }
        else {
            handle(TOPICS, CommonServices.MISSING_TOPIC, (TopicControlRegistrationParameters) parameters, session,
                callback);
        }
    }

    private <P> void handle(ParametersToControlPoint<P> resolver, ServiceDefinition<?, ?> service, P parameters,
        ClientPackageInterface session, ServiceCallback<Void> callback) {
        final ControlRegistry.ControlPoint point;
        try {
            point = resolver.toControlPoint(registry, service, parameters);
        }
        catch (UnknownControlPointException e) {
            callback.fail(ErrorReason.INVALID_DATA, e.getMessage());
            return;
        }
        if (register ? sessions.register(session, point) : sessions.deregister(session, point)) {
            callback.respond(null);
        }
        else {
            callback.fail(ErrorReason.INCOMPATIBLE_STATE,
                resolver.describeType() + " at " + point + (register ? " is already held" : " is not the session's"));
        }
    }
}

package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;

/** The definitions of the services that other code names. */
public final class CommonServices {
    /** Pings a session. */
    public static final ServiceDefinition<PingRequest, PingResponse> SYSTEM_PING =
        new ServiceDefinition<>(1, "SYSTEM_PING");
    /** Closes a session by id. */
    public static final ServiceDefinition<CloseClientRequest, Void> CLOSE_CLIENT =
        new ServiceDefinition<>(2, "CLOSE_CLIENT");
    /** Closes the sessions matching a filter. */
    public static final ServiceDefinition<String, CountOrParserErrors> CLOSE_CLIENT_FILTER =
        new ServiceDefinition<>(3, "CLOSE_CLIENT_FILTER");
    /** Changes a session's roles. */
    public static final ServiceDefinition<ChangeAuthorisationRolesRequest, Void> CHANGE_AUTHORISATION_ROLES =
        new ServiceDefinition<>(4, "CHANGE_AUTHORISATION_ROLES");
    /** Changes the roles of the sessions matching a filter. */
    public static final ServiceDefinition<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors>
        CHANGE_AUTHORISATION_ROLES_FILTER = new ServiceDefinition<>(5, "CHANGE_AUTHORISATION_ROLES_FILTER");
    /** Switches a session's queue conflation. */
    public static final ServiceDefinition<SetClientQueueConflationRequest, Void> SET_CLIENT_CONFLATION =
        new ServiceDefinition<>(6, "SET_CLIENT_CONFLATION");
    /** Switches the queue conflation of the sessions matching a filter. */
    public static final ServiceDefinition<SetClientQueueConflationFilterRequest, CountOrParserErrors>
        SET_CLIENT_CONFLATION_FILTER = new ServiceDefinition<>(7, "SET_CLIENT_CONFLATION_FILTER");
    /** Sets the properties of the sessions matching a filter. */
    public static final ServiceDefinition<SetSessionPropertiesFilterRequest, CountOrParserErrors>
        SET_SESSION_PROPERTIES_FILTER = new ServiceDefinition<>(8, "SET_SESSION_PROPERTIES_FILTER");
    /** Tells a listening session of another session's event. */
    public static final ServiceDefinition<SessionPropertiesEvent, Void> SESSION_PROPERTIES_EVENT =
        new ServiceDefinition<>(9, "SESSION_PROPERTIES_EVENT");

    /** Asks a registered authenticator to authenticate a session. */
    public static final ServiceDefinition<Object, Object> AUTHENTICATOR = new ServiceDefinition<>(10, "AUTHENTICATOR");

    private CommonServices() {
    }

    /** Passes a request to a gateway client. */
    public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_CLIENT_REQUEST =
        new ServiceDefinition<>(11, "GATEWAY_CLIENT_REQUEST");

    /** Reads the properties of a session by id. */
    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult>
        GET_SESSION_PROPERTIES = new ServiceDefinition<>(12, "GET_SESSION_PROPERTIES");
}

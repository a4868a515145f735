package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationFilterService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesFilterService;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/** The command services that sessions may call on this server, by the id of their service definition. */
@Immutable
public final class ServiceImplementations {
    private final Map<Integer, CommandService<?, ?, ?>> services = new HashMap<>();

    /** Constructor. */
    public ServiceImplementations(CloseClientService closeClient, CloseClientFilterService closeClientFilter,
        ChangeAuthorisationRolesService changeRoles, ChangeAuthorisationRolesFilterService changeRolesFilter,
        SetClientQueueConflationService conflation, SetClientQueueConflationFilterService conflationFilter,
        SetSessionPropertiesFilterService setPropertiesFilter, GetSessionPropertiesService getProperties) {
        register(CommonServices.SYSTEM_PING,
            (session, request, callback) -> callback.respond(PingResponse.PING_RESPONSE));
        register(CommonServices.CLOSE_CLIENT, closeClient);
        register(CommonServices.CLOSE_CLIENT_FILTER, closeClientFilter);
        register(CommonServices.CHANGE_AUTHORISATION_ROLES, changeRoles);
        register(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER, changeRolesFilter);
        register(CommonServices.SET_CLIENT_CONFLATION, conflation);
        register(CommonServices.SET_CLIENT_CONFLATION_FILTER, conflationFilter);
        register(CommonServices.SET_SESSION_PROPERTIES_FILTER, setPropertiesFilter);
        register(CommonServices.GET_SESSION_PROPERTIES, getProperties);
    }

    private void register(ServiceDefinition<?, ?> definition, CommandService<?, ?, ?> service) {
        services.put(definition.getId(), service);
    }

    /** @return the service of the definition with the id, or null if this server has none */
    public CommandService<?, ?, ?> get(int serviceId) {
        return services.get(serviceId);
    }
}

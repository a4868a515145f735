/*
 * Builds the server's table from service ids to command services and answers lookups by id for
 * ServerServiceRegistry, which calls the found service with the session, the request body and a
 * reply callback. Most entries are service instances handed in as constructor arguments; the ping
 * service is a lambda, and the control registration and deregistration services are built here.
 * Entries are keyed by definition id, and a later registration under a used id replaces the
 * earlier one. Nothing adds or removes entries after construction, and an id without an entry
 * yields null, which the registry turns into an "Unknown service" failure.
 */
package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesFilterService;
import com.dortaria.diffusion.clients.services.ChangeAuthorisationRolesService;
import com.dortaria.diffusion.clients.services.CloseClientFilterService;
import com.dortaria.diffusion.clients.services.CloseClientService;
import com.dortaria.diffusion.clients.services.GetSelectorsService;
import com.dortaria.diffusion.clients.services.GetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SessionEventListenerDeregistrationService;
import com.dortaria.diffusion.clients.services.SessionEventListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SessionFetchService;
import com.dortaria.diffusion.clients.services.SessionPropertiesListenerRegistrationService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationFilterService;
import com.dortaria.diffusion.clients.services.SetClientQueueConflationService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesFilterService;
import com.dortaria.diffusion.clients.services.SetSessionPropertiesService;
import com.dortaria.diffusion.clients.services.SubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.SubscriptionControlService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllByFilterService;
import com.dortaria.diffusion.clients.services.UnsubscribeAllControlService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlFilterService;
import com.dortaria.diffusion.clients.services.UnsubscriptionControlService;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.gateway.GatewayClientRequestService;
import com.dortaria.diffusion.gateway.GatewayRegistrationService;
import com.dortaria.diffusion.gateway.GatewayValidationService;
import com.dortaria.diffusion.gateway.GetGatewayClientsService;
import com.dortaria.diffusion.gateway.RegisterGatewayClientService;
import com.dortaria.diffusion.gateway.RemoveGatewayClientService;
import com.dortaria.diffusion.security.services.SecurityConfigurationService;
import com.dortaria.diffusion.security.services.SystemAuthenticationConfigurationService;
import com.dortaria.diffusion.security.services.UpdateSecurityStoreService;
import com.dortaria.diffusion.security.services.UpdateSystemAuthenticationStoreService;
import com.dortaria.diffusion.server.control.services.ControlRegistrationService;
import com.dortaria.diffusion.server.control.services.ReplaceLicenceService;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.servers.CreateRemoteServerService;
import com.dortaria.diffusion.servers.ListRemoteServersService;
import com.dortaria.diffusion.servers.RemoveRemoteServerService;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.service.ListMetricAlertsService;
import com.dortaria.diffusion.service.RemoveMetricAlertService;
import com.dortaria.diffusion.service.SetMetricAlertService;
import com.dortaria.diffusion.sessionlocks.GetSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLocksService;
import com.dortaria.diffusion.sessiontrees.GetBranchMappingTableService;
import com.dortaria.diffusion.sessiontrees.GetSessionTreeBranchesService;
import com.dortaria.diffusion.sessiontrees.PutBranchMappingTableService;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListSessionMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListTopicMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService;
import com.dortaria.diffusion.topics.update.services.AddTopicAndCreateUpdateStreamService;
import com.dortaria.diffusion.topics.update.services.AddTopicService;
import com.dortaria.diffusion.topics.update.services.ApplyDeltaService;
import com.dortaria.diffusion.topics.update.services.CheckUpdateStreamService;
import com.dortaria.diffusion.topics.update.services.FetchTopicsService;
import com.dortaria.diffusion.topics.update.services.RangeQueryService;
import com.dortaria.diffusion.topics.update.services.RemoveTopicsService;
import com.dortaria.diffusion.topics.update.services.SetTopicService;
import com.dortaria.diffusion.topics.update.services.StreamApplyDeltaService;
import com.dortaria.diffusion.topics.update.services.StreamSetService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesAppendService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesEditService;
import com.dortaria.diffusion.topics.update.services.TimeSeriesTimestampAppendService;
import com.dortaria.diffusion.topics.views.management.CreateTopicViewService;
import com.dortaria.diffusion.topics.views.management.GetTopicViewService;
import com.dortaria.diffusion.topics.views.management.ListTopicViewsService;
import com.dortaria.diffusion.topics.views.management.RemoveTopicViewService;
import com.dortaria.diffusion.usage.manager.UsageSnapshotService;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/** The command services that sessions may call on this server, by the id of their service definition. */
@Immutable
public final class ServiceImplementations {
    /**
     * Keyed by the boxed definition id; filled only by register during construction and read only
     * by get. It is a plain HashMap, and the final field makes its contents as they stand at the
     * end of the constructor visible to any thread that reads them through this object; entries
     * put after construction would not share that guarantee.
     */
    private final Map<Integer, CommandService<?, ?, ?>> services = new HashMap<>();

    /** Constructor. */
    public ServiceImplementations(CloseClientService closeClient, CloseClientFilterService closeClientFilter,
        ChangeAuthorisationRolesService changeRoles, ChangeAuthorisationRolesFilterService changeRolesFilter,
        SetClientQueueConflationService conflation, SetClientQueueConflationFilterService conflationFilter,
        SetSessionPropertiesFilterService setPropertiesFilter, GetSessionPropertiesService getProperties,
        GetSelectorsService getSelectors,
        SessionEventListenerDeregistrationService sessionEventListenerDeregistration,
        SessionEventListenerRegistrationService sessionEventListenerRegistration, SessionFetchService sessionFetch,
        SessionPropertiesListenerRegistrationService sessionPropertiesListenerRegistration,
        SetSessionPropertiesService setSessionProperties, SubscriptionControlFilterService subscriptionControlFilter,
        SubscriptionControlService subscriptionControl, UnsubscribeAllByFilterService unsubscribeAllByFilter,
        UnsubscribeAllControlService unsubscribeAllControl,
        UnsubscriptionControlFilterService unsubscriptionControlFilter,
        UnsubscriptionControlService unsubscriptionControl, GatewayClientRequestService gatewayClientRequest,
        GatewayRegistrationService gatewayRegistration, GatewayValidationService gatewayValidation,
        GetGatewayClientsService getGatewayClients, RegisterGatewayClientService registerGatewayClient,
        RemoveGatewayClientService removeGatewayClient, SecurityConfigurationService securityConfiguration,
        SystemAuthenticationConfigurationService systemAuthenticationConfiguration,
        UpdateSecurityStoreService updateSecurityStore,
        UpdateSystemAuthenticationStoreService updateSystemAuthenticationStore, ReplaceLicenceService replaceLicence,
        CreateRemoteServerService createRemoteServer, ListRemoteServersService listRemoteServers,
        RemoveRemoteServerService removeRemoteServer, GetMetricsService getMetrics,
        ListMetricAlertsService listMetricAlerts, RemoveMetricAlertService removeMetricAlert,
        SetMetricAlertService setMetricAlert, GetSessionLockService getSessionLock,
        GetSessionLocksService getSessionLocks, ListSessionMetricCollectorsService listSessionMetricCollectors,
        ListTopicMetricCollectorsService listTopicMetricCollectors,
        PutSessionMetricCollectorService putSessionMetricCollector,
        PutTopicMetricCollectorService putTopicMetricCollector,
        RemoveSessionMetricCollectorService removeSessionMetricCollector,
        RemoveTopicMetricCollectorService removeTopicMetricCollector,
        GetMeasuredEntityClassMetricsService getMeasuredEntityClassMetrics, GetServerMetricsService getServerMetrics,
        TimeSeriesAppendService timeSeriesAppend, TimeSeriesTimestampAppendService timeSeriesTimestampAppend,
        GetTopicViewService getTopicView, ListTopicViewsService listTopicViews,
        RemoveTopicViewService removeTopicView, AddTopicService addTopic, SetTopicService setTopic,
        ApplyDeltaService applyDelta, AddTopicAndCreateUpdateStreamService addTopicAndCreateUpdateStream,
        StreamSetService streamSet, StreamApplyDeltaService streamApplyDelta,
        CheckUpdateStreamService checkUpdateStream, TimeSeriesEditService timeSeriesEdit, RangeQueryService rangeQuery,
        RemoveTopicsService removeTopics, FetchTopicsService fetchTopics, CreateTopicViewService createTopicView,
        PutBranchMappingTableService putBranchMappingTable, GetBranchMappingTableService getBranchMappingTable,
        GetSessionTreeBranchesService getSessionTreeBranches, ControlRegistry controlRegistry,
        SessionsToControlPoints controls, UsageSnapshotService usageSnapshot) {
        // Ping needs no collaborator, so its service is a lambda here: it ignores the session and
        // request and responds at once with the shared PING_RESPONSE value, so it never fails;
        // through ServerServiceRegistry's Reply that response is sent only when the request
        // carried a conversation id.
        register(CommonServices.SYSTEM_PING,
            (session, request, callback) -> callback.respond(PingResponse.PING_RESPONSE));
        // From here each service is stored under its definition's id; for example, a message whose
        // service id equals CLOSE_CLIENT's id is found by get, and ServerServiceRegistry passes
        // the session, the message body and a new Reply to closeClient.onRequest.
        register(CommonServices.CLOSE_CLIENT, closeClient);
        register(CommonServices.CLOSE_CLIENT_FILTER, closeClientFilter);
        // Each plain definition and its FILTER counterpart must have different ids, because put
        // keeps only the last service for an id and the other would become unreachable.
        register(CommonServices.CHANGE_AUTHORISATION_ROLES, changeRoles);
        register(CommonServices.CHANGE_AUTHORISATION_ROLES_FILTER, changeRolesFilter);
        register(CommonServices.SET_CLIENT_CONFLATION, conflation);
        register(CommonServices.SET_CLIENT_CONFLATION_FILTER, conflationFilter);
        // The table holds one service per id, not per session: the same instance handles the
        // requests of every session, which arrives as the first argument to onRequest.
        register(CommonServices.SET_SESSION_PROPERTIES_FILTER, setPropertiesFilter);
        register(CommonServices.GET_SESSION_PROPERTIES, getProperties);
        register(CommonServices.GET_SELECTORS, getSelectors);
        // The order of these calls matters only if two definitions share an id; otherwise any
        // order gives the same table.
        register(CommonServices.SESSION_EVENT_LISTENER_DEREGISTRATION, sessionEventListenerDeregistration);
        register(CommonServices.SESSION_EVENT_LISTENER_REGISTRATION, sessionEventListenerRegistration);
        register(CommonServices.SESSION_FETCH, sessionFetch);
        register(CommonServices.SESSION_PROPERTIES_LISTENER_REGISTRATION, sessionPropertiesListenerRegistration);
        register(CommonServices.SET_SESSION_PROPERTIES, setSessionProperties);
        register(CommonServices.SUBSCRIPTION_CONTROL_FILTER, subscriptionControlFilter);
        register(CommonServices.SUBSCRIPTION_CONTROL, subscriptionControl);
        register(CommonServices.UNSUBSCRIBE_ALL_BY_FILTER, unsubscribeAllByFilter);
        register(CommonServices.UNSUBSCRIBE_ALL_CONTROL, unsubscribeAllControl);
        register(CommonServices.UNSUBSCRIPTION_CONTROL_FILTER, unsubscriptionControlFilter);
        register(CommonServices.UNSUBSCRIPTION_CONTROL, unsubscriptionControl);
        // A service that throws AccessDeniedException or ErrorReasonException while handling a
        // request is answered by ServerServiceRegistry with ACCESS_DENIED or the exception's own
        // reason; any other RuntimeException is logged and answered as COMMUNICATION_FAILURE.
        register(CommonServices.SEND_GATEWAY_CLIENT_REQUEST, gatewayClientRequest);
        register(CommonServices.GATEWAY_REGISTRATION, gatewayRegistration);
        register(CommonServices.GATEWAY_VALIDATION, gatewayValidation);
        register(CommonServices.GET_GATEWAY_CLIENTS, getGatewayClients);
        register(CommonServices.REGISTER_GATEWAY_CLIENT, registerGatewayClient);
        register(CommonServices.REMOVE_GATEWAY_CLIENT, removeGatewayClient);
        // A service that replies later through ServiceCallback.bind gets the same mapping of
        // failures, after a CompletionException is unwrapped to its cause.
        register(CommonServices.SECURITY_CONFIGURATION, securityConfiguration);
        register(CommonServices.SYSTEM_AUTHENTICATION_CONFIGURATION, systemAuthenticationConfiguration);
        register(CommonServices.UPDATE_SECURITY_STORE, updateSecurityStore);
        register(CommonServices.UPDATE_SYSTEM_AUTHENTICATION_STORE, updateSystemAuthenticationStore);
        // A request sent with no conversation id still runs its service; only the reply is
        // dropped, so one-way requests can reach any of these entries.
        register(CommonServices.REPLACE_LICENCE, replaceLicence);
        register(CommonServices.CREATE_REMOTE_SERVER, createRemoteServer);
        register(CommonServices.LIST_REMOTE_SERVERS, listRemoteServers);
        register(CommonServices.REMOVE_REMOTE_SERVER, removeRemoteServer);
        // A response or failure goes back as a ServiceMessage carrying this same service id and
        // the request's conversation id.
        register(CommonServices.GET_METRICS, getMetrics);
        register(CommonServices.LIST_METRIC_ALERTS, listMetricAlerts);
        register(CommonServices.REMOVE_METRIC_ALERT, removeMetricAlert);
        register(CommonServices.SET_METRIC_ALERT, setMetricAlert);
        register(CommonServices.GET_SESSION_LOCK, getSessionLock);
        register(CommonServices.GET_SESSION_LOCKS, getSessionLocks);
        // Adding a service means a new constructor parameter and a register call here; a
        // definition with no register call is answered as an unknown service.
        register(CommonServices.LIST_SESSION_METRIC_COLLECTORS, listSessionMetricCollectors);
        register(CommonServices.LIST_TOPIC_METRIC_COLLECTORS, listTopicMetricCollectors);
        register(CommonServices.PUT_SESSION_METRIC_COLLECTOR, putSessionMetricCollector);
        register(CommonServices.PUT_TOPIC_METRIC_COLLECTOR, putTopicMetricCollector);
        register(CommonServices.REMOVE_SESSION_METRIC_COLLECTOR, removeSessionMetricCollector);
        register(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR, removeTopicMetricCollector);
        register(CommonServices.GET_MEASURED_ENTITY_CLASS_METRICS, getMeasuredEntityClassMetrics);
        register(CommonServices.GET_SERVER_METRICS, getServerMetrics);
        // Services that finish on another thread still reply in the right conversation, because
        // each request's Reply holds its own sender, service id and conversation id.
        register(CommonServices.TIME_SERIES_APPEND, timeSeriesAppend);
        register(CommonServices.TIME_SERIES_TIMESTAMP_APPEND, timeSeriesTimestampAppend);
        register(CommonServices.GET_TOPIC_VIEW, getTopicView);
        register(CommonServices.LIST_TOPIC_VIEWS, listTopicViews);
        register(CommonServices.REMOVE_TOPIC_VIEW, removeTopicView);
        register(CommonServices.ADD_TOPIC, addTopic);
        register(CommonServices.SET_TOPIC, setTopic);
        register(CommonServices.APPLY_DELTA, applyDelta);
        register(CommonServices.ADD_TOPIC_AND_CREATE_UPDATE_STREAM, addTopicAndCreateUpdateStream);
        register(CommonServices.STREAM_SET, streamSet);
        register(CommonServices.STREAM_APPLY_DELTA, streamApplyDelta);
        register(CommonServices.CHECK_UPDATE_STREAM, checkUpdateStream);
        register(CommonServices.TIME_SERIES_EDIT, timeSeriesEdit);
        register(CommonServices.RANGE_QUERY, rangeQuery);
        register(CommonServices.REMOVE_TOPICS, removeTopics);
        register(CommonServices.FETCH_TOPICS, fetchTopics);
        register(CommonServices.CREATE_TOPIC_VIEW, createTopicView);
        register(CommonServices.PUT_BRANCH_MAPPING_TABLE, putBranchMappingTable);
        register(CommonServices.GET_BRANCH_MAPPING_TABLE, getBranchMappingTable);
        register(CommonServices.GET_SESSION_TREE_BRANCHES, getSessionTreeBranches);
        // Registration and deregistration share one service class, built here rather than handed
        // in: two separate instances over the same control registry and session-to-control-point
        // map, told apart only by the boolean, true here for registration.
        register(CommonServices.CONTROL_REGISTRATION, new ControlRegistrationService(controlRegistry, controls, true));
        // The false flag is the only difference from the instance above, so swapping the two flags
        // would swap what these two definitions do.
        register(CommonServices.CONTROL_DEREGISTRATION,
            new ControlRegistrationService(controlRegistry, controls, false));
        // Last entry; any id not registered above makes get return null.
        register(CommonServices.USAGE_SNAPSHOT, usageSnapshot);
    }

    /**
     * Keys the service by definition.getId() only; the wildcard types let any service be paired
     * with any definition, so each pairing above must agree with its definition's request and
     * response types, because ServerServiceRegistry hands the service the message body through a
     * raw call.
     */
    private void register(ServiceDefinition<?, ?> definition, CommandService<?, ?, ?> service) {
        // HashMap.put replaces any service already stored under the id and its return value is
        // dropped, so a duplicate id keeps only the later service without any error.
        services.put(definition.getId(), service);
    }

    /** @return the service of the definition with the id, or null if this server has none */
    public CommandService<?, ?, ?> get(int serviceId) {
        // The int is boxed to an Integer key, so equal ids match whatever Integer instance was
        // stored; an id with no entry returns null, and ServerServiceRegistry then fails the
        // request with COMMUNICATION_FAILURE and "Unknown service" followed by the id.
        return services.get(serviceId);
    }
}

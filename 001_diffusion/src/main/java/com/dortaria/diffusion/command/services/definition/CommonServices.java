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
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.MetricsResultImpl;
import com.dortaria.diffusion.statistics.SerializableMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.types.ErrorReportList;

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

    /** Routes to the GetSelectors service. */
    public static final ServiceDefinition<GetSelectorsRequest, GetSelectorsResult> GET_SELECTORS =
        new ServiceDefinition<>(13, "GET_SELECTORS");
    /** Routes to the SessionEventListenerDeregistration service. */
    public static final ServiceDefinition<ConversationId, Void> SESSION_EVENT_LISTENER_DEREGISTRATION =
        new ServiceDefinition<>(14, "SESSION_EVENT_LISTENER_DEREGISTRATION");
    /** Routes to the SessionEventListenerRegistration service. */
    public static final ServiceDefinition<SessionEventListenerRegistrationRequest, ErrorReportList>
        SESSION_EVENT_LISTENER_REGISTRATION = new ServiceDefinition<>(15, "SESSION_EVENT_LISTENER_REGISTRATION");
    /** Routes to the SessionFetch service. */
    public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult> SESSION_FETCH =
        new ServiceDefinition<>(16, "SESSION_FETCH");
    /** Routes to the SessionPropertiesListenerRegistration service. */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
        SESSION_PROPERTIES_LISTENER_REGISTRATION =
            new ServiceDefinition<>(17, "SESSION_PROPERTIES_LISTENER_REGISTRATION");
    /** Routes to the SetSessionProperties service. */
    public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult>
        SET_SESSION_PROPERTIES = new ServiceDefinition<>(18, "SET_SESSION_PROPERTIES");
    /** Routes to the SubscriptionControlFilter service. */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
        SUBSCRIPTION_CONTROL_FILTER = new ServiceDefinition<>(19, "SUBSCRIPTION_CONTROL_FILTER");
    /** Routes to the SubscriptionControl service. */
    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIPTION_CONTROL =
        new ServiceDefinition<>(20, "SUBSCRIPTION_CONTROL");
    /** Routes to the UnsubscribeAllByFilter service. */
    public static final ServiceDefinition<UnsubscribeAllByFilterRequest, CountOrParserErrors>
        UNSUBSCRIBE_ALL_BY_FILTER = new ServiceDefinition<>(21, "UNSUBSCRIBE_ALL_BY_FILTER");
    /** Routes to the UnsubscribeAllControl service. */
    public static final ServiceDefinition<UnsubscribeAllControlRequest, Void> UNSUBSCRIBE_ALL_CONTROL =
        new ServiceDefinition<>(22, "UNSUBSCRIBE_ALL_CONTROL");
    /** Routes to the UnsubscriptionControlFilter service. */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
        UNSUBSCRIPTION_CONTROL_FILTER = new ServiceDefinition<>(23, "UNSUBSCRIPTION_CONTROL_FILTER");
    /** Routes to the UnsubscriptionControl service. */
    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIPTION_CONTROL =
        new ServiceDefinition<>(24, "UNSUBSCRIPTION_CONTROL");
    /** Routes to the GatewayClientRequest service. */
    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> SEND_GATEWAY_CLIENT_REQUEST =
        new ServiceDefinition<>(25, "SEND_GATEWAY_CLIENT_REQUEST");
    /** Routes to the GatewayRegistration service. */
    public static final ServiceDefinition<GatewayClient, GatewayRegistrationResponse> GATEWAY_REGISTRATION =
        new ServiceDefinition<>(26, "GATEWAY_REGISTRATION");
    /** Routes to the GatewayValidation service. */
    public static final ServiceDefinition<GatewayValidationRequest, Gateway.GatewayValidationResponse>
        GATEWAY_VALIDATION = new ServiceDefinition<>(27, "GATEWAY_VALIDATION");
    /** Routes to the GetGatewayClients service. */
    public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS =
        new ServiceDefinition<>(28, "GET_GATEWAY_CLIENTS");
    /** Routes to the RegisterGatewayClient service. */
    public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT =
        new ServiceDefinition<>(29, "REGISTER_GATEWAY_CLIENT");
    /** Routes to the RemoveGatewayClient service. */
    public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT =
        new ServiceDefinition<>(30, "REMOVE_GATEWAY_CLIENT");
    /** Routes to the SecurityConfiguration service. */
    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> SECURITY_CONFIGURATION =
        new ServiceDefinition<>(31, "SECURITY_CONFIGURATION");
    /** Routes to the SystemAuthenticationConfiguration service. */
    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>
        SYSTEM_AUTHENTICATION_CONFIGURATION = new ServiceDefinition<>(32, "SYSTEM_AUTHENTICATION_CONFIGURATION");
    /** Routes to the UpdateSecurityStore service. */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY_STORE =
        new ServiceDefinition<>(33, "UPDATE_SECURITY_STORE");
    /** Routes to the UpdateSystemAuthenticationStore service. */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION_STORE =
        new ServiceDefinition<>(34, "UPDATE_SYSTEM_AUTHENTICATION_STORE");
    /** Routes to the ReplaceLicence service. */
    public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE =
        new ServiceDefinition<>(35, "REPLACE_LICENCE");
    /** Routes to the CreateRemoteServer service. */
    public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult> CREATE_REMOTE_SERVER =
        new ServiceDefinition<>(36, "CREATE_REMOTE_SERVER");
    /** Routes to the ListRemoteServers service. */
    public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS =
        new ServiceDefinition<>(37, "LIST_REMOTE_SERVERS");
    /** Routes to the RemoveRemoteServer service. */
    public static final ServiceDefinition<String, Void> REMOVE_REMOTE_SERVER =
        new ServiceDefinition<>(38, "REMOVE_REMOTE_SERVER");
    /** Routes to the GetMetrics service. */
    public static final ServiceDefinition<SerializableMetricsRequest, MetricsResultImpl> GET_METRICS =
        new ServiceDefinition<>(39, "GET_METRICS");
    /** Routes to the ListMetricAlerts service. */
    public static final ServiceDefinition<Void, ListMetricAlertsResult> LIST_METRIC_ALERTS =
        new ServiceDefinition<>(40, "LIST_METRIC_ALERTS");
    /** Routes to the RemoveMetricAlert service. */
    public static final ServiceDefinition<String, Void> REMOVE_METRIC_ALERT =
        new ServiceDefinition<>(41, "REMOVE_METRIC_ALERT");
    /** Routes to the SetMetricAlert service. */
    public static final ServiceDefinition<SetMetricAlertRequest, SetMetricAlertResult> SET_METRIC_ALERT =
        new ServiceDefinition<>(42, "SET_METRIC_ALERT");
    /** Routes to the GetSessionLock service. */
    public static final ServiceDefinition<String, GetSessionLockResult> GET_SESSION_LOCK =
        new ServiceDefinition<>(43, "GET_SESSION_LOCK");
    /** Routes to the GetSessionLocks service. */
    public static final ServiceDefinition<Void, GetSessionLocksResult> GET_SESSION_LOCKS =
        new ServiceDefinition<>(44, "GET_SESSION_LOCKS");
    /** Routes to the ListSessionMetricCollectors service. */
    public static final ServiceDefinition<Void, SessionMetricCollectorList> LIST_SESSION_METRIC_COLLECTORS =
        new ServiceDefinition<>(45, "LIST_SESSION_METRIC_COLLECTORS");
    /** Routes to the ListTopicMetricCollectors service. */
    public static final ServiceDefinition<Void, TopicMetricCollectorList> LIST_TOPIC_METRIC_COLLECTORS =
        new ServiceDefinition<>(46, "LIST_TOPIC_METRIC_COLLECTORS");
    /** Routes to the PutSessionMetricCollector service. */
    public static final ServiceDefinition<Metrics.SessionMetricCollector, ErrorReportList>
        PUT_SESSION_METRIC_COLLECTOR = new ServiceDefinition<>(47, "PUT_SESSION_METRIC_COLLECTOR");
    /** Routes to the PutTopicMetricCollector service. */
    public static final ServiceDefinition<Metrics.TopicMetricCollector, Void> PUT_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinition<>(48, "PUT_TOPIC_METRIC_COLLECTOR");
    /** Routes to the RemoveSessionMetricCollector service. */
    public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR =
        new ServiceDefinition<>(49, "REMOVE_SESSION_METRIC_COLLECTOR");
    /** Routes to the RemoveTopicMetricCollector service. */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinition<>(50, "REMOVE_TOPIC_METRIC_COLLECTOR");
    /** Routes to the GetMeasuredEntityClassMetrics service. */
    public static final ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics>
        GET_MEASURED_ENTITY_CLASS_METRICS = new ServiceDefinition<>(51, "GET_MEASURED_ENTITY_CLASS_METRICS");
    /** Routes to the GetServerMetrics service. */
    public static final ServiceDefinition<Void, ServerMetrics> GET_SERVER_METRICS =
        new ServiceDefinition<>(52, "GET_SERVER_METRICS");
    /** Routes to the TimeSeriesAppend service. */
    public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_APPEND =
        new ServiceDefinition<>(53, "TIME_SERIES_APPEND");
    /** Routes to the TimeSeriesTimestampAppend service. */
    public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata>
        TIME_SERIES_TIMESTAMP_APPEND = new ServiceDefinition<>(54, "TIME_SERIES_TIMESTAMP_APPEND");
    /** Routes to the GetTopicView service. */
    public static final ServiceDefinition<String, GetTopicViewResult> GET_TOPIC_VIEW =
        new ServiceDefinition<>(55, "GET_TOPIC_VIEW");
    /** Routes to the ListTopicViews service. */
    public static final ServiceDefinition<Void, ListTopicViewsResult> LIST_TOPIC_VIEWS =
        new ServiceDefinition<>(56, "LIST_TOPIC_VIEWS");
    /** Routes to the RemoveTopicView service. */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW =
        new ServiceDefinition<>(57, "REMOVE_TOPIC_VIEW");
}

package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationRequest;
import com.dortaria.diffusion.command.commands.control.client.AuthenticationResponse;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicNotification;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRegistrationResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLockResult;
import com.dortaria.diffusion.command.commands.sessionlocks.GetSessionLocksResult;
import com.dortaria.diffusion.command.commands.topics.AddTopicRequest;
import com.dortaria.diffusion.command.commands.topics.FetchedTopic;
import com.dortaria.diffusion.command.commands.topics.NamedTextRequest;
import com.dortaria.diffusion.command.commands.topics.StreamUpdateRequest;
import com.dortaria.diffusion.command.commands.topics.TopicUpdateRequest;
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
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.List;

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
    public static final ServiceDefinition<AuthenticationRequest, AuthenticationResponse> AUTHENTICATOR =
        new ServiceDefinition<>(10, "AUTHENTICATOR");
    /** Passes a request to a gateway client. */
    public static final ServiceDefinition<GatewayRequest, GatewayResponse> GATEWAY_CLIENT_REQUEST =
        new ServiceDefinition<>(11, "GATEWAY_CLIENT_REQUEST");
    /** Reads the properties of a session by id. */
    public static final ServiceDefinition<GetSessionPropertiesRequest, GetSessionPropertiesResult>
        GET_SESSION_PROPERTIES = new ServiceDefinition<>(12, "GET_SESSION_PROPERTIES");
    /** Lists the topic selections of a session. */
    public static final ServiceDefinition<GetSelectorsRequest, GetSelectorsResult> GET_SELECTORS =
        new ServiceDefinition<>(13, "GET_SELECTORS");
    /** Removes the session event listener of a conversation. */
    public static final ServiceDefinition<ConversationId, Void> SESSION_EVENT_LISTENER_DEREGISTRATION =
        new ServiceDefinition<>(14, "SESSION_EVENT_LISTENER_DEREGISTRATION");
    /** Registers a listener for the events of the sessions matching a filter. */
    public static final ServiceDefinition<SessionEventListenerRegistrationRequest, ErrorReportList>
        SESSION_EVENT_LISTENER_REGISTRATION = new ServiceDefinition<>(15, "SESSION_EVENT_LISTENER_REGISTRATION");
    /** Fetches the properties of the sessions matching a query. */
    public static final ServiceDefinition<SessionFetchQuery, SessionFetchQueryResult> SESSION_FETCH =
        new ServiceDefinition<>(16, "SESSION_FETCH");
    /** Registers or clears the caller's session properties listener. */
    public static final ServiceDefinition<SessionPropertiesListenerRegistrationRequest, Void>
        SESSION_PROPERTIES_LISTENER_REGISTRATION =
            new ServiceDefinition<>(17, "SESSION_PROPERTIES_LISTENER_REGISTRATION");
    /** Sets the properties of a session by id. */
    public static final ServiceDefinition<SetSessionPropertiesRequest, SetSessionPropertiesResult>
        SET_SESSION_PROPERTIES = new ServiceDefinition<>(18, "SET_SESSION_PROPERTIES");
    /** Subscribes the sessions matching a filter to a topic selection. */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
        SUBSCRIPTION_CONTROL_FILTER = new ServiceDefinition<>(19, "SUBSCRIPTION_CONTROL_FILTER");
    /** Subscribes a session to a topic selection. */
    public static final ServiceDefinition<SubscriptionRequest, Void> SUBSCRIPTION_CONTROL =
        new ServiceDefinition<>(20, "SUBSCRIPTION_CONTROL");
    /** Unsubscribes the sessions matching a filter from all their topics. */
    public static final ServiceDefinition<UnsubscribeAllByFilterRequest, CountOrParserErrors>
        UNSUBSCRIBE_ALL_BY_FILTER = new ServiceDefinition<>(21, "UNSUBSCRIBE_ALL_BY_FILTER");
    /** Unsubscribes a session from all its topics. */
    public static final ServiceDefinition<UnsubscribeAllControlRequest, Void> UNSUBSCRIBE_ALL_CONTROL =
        new ServiceDefinition<>(22, "UNSUBSCRIBE_ALL_CONTROL");
    /** Unsubscribes the sessions matching a filter from a topic selection. */
    public static final ServiceDefinition<SubscriptionByFilterRequest, CountOrParserErrors>
        UNSUBSCRIPTION_CONTROL_FILTER = new ServiceDefinition<>(23, "UNSUBSCRIPTION_CONTROL_FILTER");
    /** Unsubscribes a session from a topic selection. */
    public static final ServiceDefinition<SubscriptionRequest, Void> UNSUBSCRIPTION_CONTROL =
        new ServiceDefinition<>(24, "UNSUBSCRIPTION_CONTROL");
    /** Passes a session's request on to a gateway client. */
    public static final ServiceDefinition<GatewayClientRequest, GatewayResponse> SEND_GATEWAY_CLIENT_REQUEST =
        new ServiceDefinition<>(25, "SEND_GATEWAY_CLIENT_REQUEST");
    /** Registers a session as a gateway client. */
    public static final ServiceDefinition<GatewayClient, GatewayRegistrationResponse> GATEWAY_REGISTRATION =
        new ServiceDefinition<>(26, "GATEWAY_REGISTRATION");
    /** Asks whether the server knows a gateway client and its configuration. */
    public static final ServiceDefinition<GatewayValidationRequest, Gateway.GatewayValidationResponse>
        GATEWAY_VALIDATION = new ServiceDefinition<>(27, "GATEWAY_VALIDATION");
    /** Lists the gateway clients. */
    public static final ServiceDefinition<Void, GatewayClientList> GET_GATEWAY_CLIENTS =
        new ServiceDefinition<>(28, "GET_GATEWAY_CLIENTS");
    /** Adds a known gateway client. */
    public static final ServiceDefinition<GatewayClientKey, Void> REGISTER_GATEWAY_CLIENT =
        new ServiceDefinition<>(29, "REGISTER_GATEWAY_CLIENT");
    /** Removes a known gateway client. */
    public static final ServiceDefinition<GatewayClientKey, Void> REMOVE_GATEWAY_CLIENT =
        new ServiceDefinition<>(30, "REMOVE_GATEWAY_CLIENT");
    /** Reads the security configuration. */
    public static final ServiceDefinition<Void, SecurityControl.SecurityConfiguration> SECURITY_CONFIGURATION =
        new ServiceDefinition<>(31, "SECURITY_CONFIGURATION");
    /** Reads the system authentication configuration. */
    public static final ServiceDefinition<Void, SystemAuthenticationControl.SystemAuthenticationConfiguration>
        SYSTEM_AUTHENTICATION_CONFIGURATION = new ServiceDefinition<>(32, "SYSTEM_AUTHENTICATION_CONFIGURATION");
    /** Runs a script on the security store. */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SECURITY_STORE =
        new ServiceDefinition<>(33, "UPDATE_SECURITY_STORE");
    /** Runs a script on the system authentication store. */
    public static final ServiceDefinition<SecurityCommandScript, ErrorReportList> UPDATE_SYSTEM_AUTHENTICATION_STORE =
        new ServiceDefinition<>(34, "UPDATE_SYSTEM_AUTHENTICATION_STORE");
    /** Replaces the server's licence. */
    public static final ServiceDefinition<IBytes, ReplaceLicenceResponse> REPLACE_LICENCE =
        new ServiceDefinition<>(35, "REPLACE_LICENCE");
    /** Creates a remote server. */
    public static final ServiceDefinition<RemoteServerDefinition, CreateRemoteServerResult> CREATE_REMOTE_SERVER =
        new ServiceDefinition<>(36, "CREATE_REMOTE_SERVER");
    /** Lists the remote servers. */
    public static final ServiceDefinition<Void, ListRemoteServersResult> LIST_REMOTE_SERVERS =
        new ServiceDefinition<>(37, "LIST_REMOTE_SERVERS");
    /** Removes a remote server by name. */
    public static final ServiceDefinition<String, Void> REMOVE_REMOTE_SERVER =
        new ServiceDefinition<>(38, "REMOVE_REMOTE_SERVER");
    /** Reads the server's Prometheus metrics. */
    public static final ServiceDefinition<SerializableMetricsRequest, MetricsResultImpl> GET_METRICS =
        new ServiceDefinition<>(39, "GET_METRICS");
    /** Lists the metric alerts. */
    public static final ServiceDefinition<Void, ListMetricAlertsResult> LIST_METRIC_ALERTS =
        new ServiceDefinition<>(40, "LIST_METRIC_ALERTS");
    /** Removes a metric alert by name. */
    public static final ServiceDefinition<String, Void> REMOVE_METRIC_ALERT =
        new ServiceDefinition<>(41, "REMOVE_METRIC_ALERT");
    /** Sets a metric alert. */
    public static final ServiceDefinition<SetMetricAlertRequest, SetMetricAlertResult> SET_METRIC_ALERT =
        new ServiceDefinition<>(42, "SET_METRIC_ALERT");
    /** Reads a session lock by name. */
    public static final ServiceDefinition<String, GetSessionLockResult> GET_SESSION_LOCK =
        new ServiceDefinition<>(43, "GET_SESSION_LOCK");
    /** Lists the session locks. */
    public static final ServiceDefinition<Void, GetSessionLocksResult> GET_SESSION_LOCKS =
        new ServiceDefinition<>(44, "GET_SESSION_LOCKS");
    /** Lists the session metric collectors. */
    public static final ServiceDefinition<Void, SessionMetricCollectorList> LIST_SESSION_METRIC_COLLECTORS =
        new ServiceDefinition<>(45, "LIST_SESSION_METRIC_COLLECTORS");
    /** Lists the topic metric collectors. */
    public static final ServiceDefinition<Void, TopicMetricCollectorList> LIST_TOPIC_METRIC_COLLECTORS =
        new ServiceDefinition<>(46, "LIST_TOPIC_METRIC_COLLECTORS");
    /** Adds or replaces a session metric collector. */
    public static final ServiceDefinition<Metrics.SessionMetricCollector, ErrorReportList>
        PUT_SESSION_METRIC_COLLECTOR = new ServiceDefinition<>(47, "PUT_SESSION_METRIC_COLLECTOR");
    /** Adds or replaces a topic metric collector. */
    public static final ServiceDefinition<Metrics.TopicMetricCollector, Void> PUT_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinition<>(48, "PUT_TOPIC_METRIC_COLLECTOR");
    /** Removes a session metric collector by name. */
    public static final ServiceDefinition<String, Void> REMOVE_SESSION_METRIC_COLLECTOR =
        new ServiceDefinition<>(49, "REMOVE_SESSION_METRIC_COLLECTOR");
    /** Removes a topic metric collector by name. */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_METRIC_COLLECTOR =
        new ServiceDefinition<>(50, "REMOVE_TOPIC_METRIC_COLLECTOR");
    /** Reads the metrics of a class of measured entities. */
    public static final ServiceDefinition<MeasuredEntityClassMetricsRequest, MeasuredEntityClassMetrics>
        GET_MEASURED_ENTITY_CLASS_METRICS = new ServiceDefinition<>(51, "GET_MEASURED_ENTITY_CLASS_METRICS");
    /** Reads the server's metrics. */
    public static final ServiceDefinition<Void, ServerMetrics> GET_SERVER_METRICS =
        new ServiceDefinition<>(52, "GET_SERVER_METRICS");
    /** Appends a value to a time series topic. */
    public static final ServiceDefinition<TimeSeriesAppendRequest, TimeSeries.EventMetadata> TIME_SERIES_APPEND =
        new ServiceDefinition<>(53, "TIME_SERIES_APPEND");
    /** Appends a value with a timestamp to a time series topic. */
    public static final ServiceDefinition<TimeSeriesTimestampAppendRequest, TimeSeries.EventMetadata>
        TIME_SERIES_TIMESTAMP_APPEND = new ServiceDefinition<>(54, "TIME_SERIES_TIMESTAMP_APPEND");
    /** Reads a topic view by name. */
    public static final ServiceDefinition<String, GetTopicViewResult> GET_TOPIC_VIEW =
        new ServiceDefinition<>(55, "GET_TOPIC_VIEW");
    /** Lists the topic views. */
    public static final ServiceDefinition<Void, ListTopicViewsResult> LIST_TOPIC_VIEWS =
        new ServiceDefinition<>(56, "LIST_TOPIC_VIEWS");
    /** Removes a topic view by name. */
    public static final ServiceDefinition<String, Void> REMOVE_TOPIC_VIEW =
        new ServiceDefinition<>(57, "REMOVE_TOPIC_VIEW");
    /** Adds a topic. */
    public static final ServiceDefinition<AddTopicRequest, TopicControl.AddTopicResult> ADD_TOPIC =
        new ServiceDefinition<>(58, "ADD_TOPIC");
    /** Sets a topic's value. */
    public static final ServiceDefinition<TopicUpdateRequest, Void> SET_TOPIC =
        new ServiceDefinition<>(59, "SET_TOPIC");
    /** Applies a delta to a topic's value. */
    public static final ServiceDefinition<TopicUpdateRequest, Void> APPLY_DELTA =
        new ServiceDefinition<>(60, "APPLY_DELTA");
    /** Adds a topic and creates an update stream for it. */
    public static final ServiceDefinition<AddTopicRequest, UpdateStreamAddTopicResponse>
        ADD_TOPIC_AND_CREATE_UPDATE_STREAM = new ServiceDefinition<>(61, "ADD_TOPIC_AND_CREATE_UPDATE_STREAM");
    /** Sets the value of an update stream's topic. */
    public static final ServiceDefinition<StreamUpdateRequest, Void> STREAM_SET =
        new ServiceDefinition<>(62, "STREAM_SET");
    /** Applies a delta to the value of an update stream's topic. */
    public static final ServiceDefinition<StreamUpdateRequest, Void> STREAM_APPLY_DELTA =
        new ServiceDefinition<>(63, "STREAM_APPLY_DELTA");
    /** Checks that an update stream is still valid. */
    public static final ServiceDefinition<UpdateStreamId, Void> CHECK_UPDATE_STREAM =
        new ServiceDefinition<>(64, "CHECK_UPDATE_STREAM");
    /** Edits an event of a time series topic. */
    public static final ServiceDefinition<TimeSeriesEditRequest, TimeSeries.EventMetadata> TIME_SERIES_EDIT =
        new ServiceDefinition<>(65, "TIME_SERIES_EDIT");
    /** Queries a range of a time series topic, by path and range expression. */
    public static final ServiceDefinition<NamedTextRequest, RangeQueryResult> RANGE_QUERY =
        new ServiceDefinition<>(66, "RANGE_QUERY");
    /** Removes the topics a selector matches, answering how many. */
    public static final ServiceDefinition<String, Integer> REMOVE_TOPICS =
        new ServiceDefinition<>(67, "REMOVE_TOPICS");
    /** Fetches the values and size information of the topics a selector matches. */
    public static final ServiceDefinition<String, List<FetchedTopic>> FETCH_TOPICS =
        new ServiceDefinition<>(68, "FETCH_TOPICS");
    /** Creates or replaces a topic view, by name and specification. */
    public static final ServiceDefinition<NamedTextRequest, CreateTopicViewResult> CREATE_TOPIC_VIEW =
        new ServiceDefinition<>(69, "CREATE_TOPIC_VIEW");
    /** Puts the branch mapping table of a session tree branch. */
    public static final ServiceDefinition<SessionTrees.BranchMappingTable, Void> PUT_BRANCH_MAPPING_TABLE =
        new ServiceDefinition<>(70, "PUT_BRANCH_MAPPING_TABLE");
    /** Reads the branch mapping table of a session tree branch. */
    public static final ServiceDefinition<String, SessionTrees.BranchMappingTable> GET_BRANCH_MAPPING_TABLE =
        new ServiceDefinition<>(71, "GET_BRANCH_MAPPING_TABLE");
    /** Lists the session tree branches with branch mapping tables. */
    public static final ServiceDefinition<Void, List<String>> GET_SESSION_TREE_BRANCHES =
        new ServiceDefinition<>(72, "GET_SESSION_TREE_BRANCHES");
    /** Makes the caller the handler at the control point of its authenticator or topic registration parameters. */
    public static final ServiceDefinition<Object, Void> CONTROL_REGISTRATION =
        new ServiceDefinition<>(76, "CONTROL_REGISTRATION");
    /** Frees the control point of the caller's authenticator or topic registration parameters. */
    public static final ServiceDefinition<Object, Void> CONTROL_DEREGISTRATION =
        new ServiceDefinition<>(77, "CONTROL_DEREGISTRATION");
    /** Tells a topic handler that a session selected topics under its path that do not exist. */
    public static final ServiceDefinition<MissingTopicNotification, Void> MISSING_TOPIC =
        new ServiceDefinition<>(78, "MISSING_TOPIC");
    /** Collects a usage provider's snapshot. */
    public static final ServiceDefinition<UsageSnapshot, Void> USAGE_SNAPSHOT =
        new ServiceDefinition<>(88, "USAGE_SNAPSHOT");

    private CommonServices() {
    }
}

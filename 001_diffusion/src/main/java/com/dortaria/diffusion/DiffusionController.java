/*
 * Builds and runs a server by registering its components in a PicoContainer that builds them
 * through constructor injection, then starting and later stopping that container. The constructor
 * loads configuration into ServerConfigImpl. start moves the lifecycle state to STARTING, calls
 * configureContainer to register components chosen by licence, persistence, journal, usage and
 * replication settings, then calls startContainer to wire setter dependencies and start every
 * component, and finally moves to STARTED. shutdown moves to STOPPING, stops and disposes the
 * container, then moves to STOPPED; lifecycle listeners hear each change while the controller's
 * lock is held. The nested MBean reports uptime, licence, memory and session lock data over JMX
 * and can trigger shutdown on its own thread.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.INITIAL;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STARTED;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STARTING;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STOPPED;
import static com.dortaria.diffusion.api.server.EmbeddedDiffusion.State.STOPPING;
import static com.dortaria.diffusion.client.types.GlobalPermission.CONTROL_SERVER;
import static com.dortaria.diffusion.comms.connector.ConnectorStartConditionsReplicationConfiguration.CONFIGURATION_REPLICATION;
import static com.dortaria.diffusion.comms.connector.ConnectorStartConditionsReplicationConfiguration.NO_REPLICATION;
import static com.dortaria.diffusion.comms.connector.ConnectorStartConditionsReplicationConfiguration.TOPIC_REPLICATTION;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.KUBERNETES;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.SESSION_REPLICATION;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.TOPIC_PERSISTENCE;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.TOPIC_REPLICATION;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.withAuthenticatedPrincipal;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.withNoAuthenticatedPrincipal;
import static com.dortaria.diffusion.utils.ConfigurationUtils.getBooleanSystemProperty;
import static com.dortaria.diffusion.utils.ConfigurationUtils.getSystemProperty;
import static com.dortaria.diffusion.utils.string.StringUtils.isNullOrEmpty;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.TopicReplicationConfig;
import com.dortaria.diffusion.api.internal.config.ReplicationConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.ApplyDelayedOperations;
import com.dortaria.diffusion.api.internal.topic.DelayedTopicServices;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion.LifecycleListener;
import com.dortaria.diffusion.api.server.EmbeddedDiffusion.State;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.impl.SessionGlobals;
import com.dortaria.diffusion.client.impl.SessionGlobalsImpl;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactory;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.clients.FixedSessionPropertiesGenerator;
import com.dortaria.diffusion.clients.geoip.GeoIPManagerImpl;
import com.dortaria.diffusion.clients.identity.SessionIdGeneratorImpl;
import com.dortaria.diffusion.clients.impl.ClientFactory;
import com.dortaria.diffusion.clients.impl.ClientManagerImpl;
import com.dortaria.diffusion.clients.impl.ClientServicesImpl;
import com.dortaria.diffusion.clients.impl.ClientSessionsImpl;
import com.dortaria.diffusion.clients.impl.ClusterSessionToServerMappingImpl;
import com.dortaria.diffusion.clients.impl.ReplicationClientServicesImpl;
import com.dortaria.diffusion.clients.impl.ServerConnectionValidator;
import com.dortaria.diffusion.clients.impl.SessionExpiryManagerImpl;
import com.dortaria.diffusion.clients.impl.SubscriptionAuthorisationListener;
import com.dortaria.diffusion.clients.license.ConnectionLicenseChecksImpl;
import com.dortaria.diffusion.clients.manager.DisabledClusterPeerSessionManager;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifierFactoryImpl;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clients.properties.listeners.ReplicationSessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventSenderFactoriesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionEventServicesImpl;
import com.dortaria.diffusion.clients.properties.listeners.SessionPropertiesListenerRegistryImpl;
import com.dortaria.diffusion.clients.properties.notifiers.SessionEventNotifiersImpl;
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
import com.dortaria.diffusion.clients.services.clustering.NullClientControlClusteringStrategies;
import com.dortaria.diffusion.clients.token.impl.SessionTokenGeneratorImpl;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.BasicClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionLifecycleFactoryImpl;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSessionManagerImpl;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerServerConfiguration;
import com.dortaria.diffusion.clustering.clients.OutboundClusterPeerSessionFactoryImpl;
import com.dortaria.diffusion.clustering.clients.TopicReplicationClusterPeerConnectionCommandServices;
import com.dortaria.diffusion.clustering.command.ClusterJmxServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterMetricsServicesImpl;
import com.dortaria.diffusion.clustering.command.ClusterPrometheusMetricsServices;
import com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl;
import com.dortaria.diffusion.clustering.command.ClusteringMessagingServices;
import com.dortaria.diffusion.clustering.command.ControlClientClusteringStrategiesImpl;
import com.dortaria.diffusion.clustering.command.ForwardingCommandService;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerImpl;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.clustering.peers.DisconnectedServiceLocator;
import com.dortaria.diffusion.clustering.peers.NeedsClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistryImpl;
import com.dortaria.diffusion.clustering.routing.HazelcastClusterRouting;
import com.dortaria.diffusion.clustering.routing.NullClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.command.serialisers.AllSerialisersProvider;
import com.dortaria.diffusion.command.server.dispatch.DispatchToPartitionOwnerSupplier;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouterImpl;
import com.dortaria.diffusion.command.server.v4.LocalServiceRouter;
import com.dortaria.diffusion.command.server.v4.ReplicationClusterServiceRouter;
import com.dortaria.diffusion.command.server.v4.RoutingDispatcher;
import com.dortaria.diffusion.command.server.v4.ServerServiceContext;
import com.dortaria.diffusion.command.server.v4.ServerServiceRegistry;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.server.v4.ServiceWiringFactoryImpl;
import com.dortaria.diffusion.command.server.v4.TopicReplicationClusterServiceRouter;
import com.dortaria.diffusion.comms.connection.ReversePrimaryConnectorImpl;
import com.dortaria.diffusion.comms.connection.response.ProtocolNegotiatorImpl;
import com.dortaria.diffusion.comms.connector.ConfiguredReplicationConnector;
import com.dortaria.diffusion.comms.connector.ConnectorManagerImpl;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.comms.connector.SelectorPoolManager;
import com.dortaria.diffusion.comms.tcp.MessageFromClientParser;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.control.registry.ControlRegistryImpl;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;
import com.dortaria.diffusion.fanout.FanOutManagerImpl;
import com.dortaria.diffusion.flowcontrol.NoFlowControlBuilder;
import com.dortaria.diffusion.gateway.GatewayClientRequestService;
import com.dortaria.diffusion.gateway.GatewayRegistrationService;
import com.dortaria.diffusion.gateway.GatewayServicesImpl;
import com.dortaria.diffusion.gateway.GatewayValidationService;
import com.dortaria.diffusion.gateway.GetGatewayClientsService;
import com.dortaria.diffusion.gateway.RegisterGatewayClientService;
import com.dortaria.diffusion.gateway.RemoveGatewayClientService;
import com.dortaria.diffusion.gateway.ReplicationGatewayServicesImpl;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.io.selector.lockfree.LockFreeSelectorFactory;
import com.dortaria.diffusion.journal.journaler.impl.ActionJournalerProvider;
import com.dortaria.diffusion.journal.receiver.ActionJournalerAwareCommandServiceFactoryImpl;
import com.dortaria.diffusion.journal.registry.impl.JournableActionRegistryProvider;
import com.dortaria.diffusion.journal.repository.impl.ActionJournalingStatusRepositoryProvider;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.LicenceQuery.ProductFeature;
import com.dortaria.diffusion.licence.agent.ExternalLicenceVerifier;
import com.dortaria.diffusion.licence.agent.ExternalLicenceVerifierAdapter;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.licence.agent.LicenceMonitor;
import com.dortaria.diffusion.license.pool.ClusterLicenceChecksImpl;
import com.dortaria.diffusion.license.pool.ClusterLicensePoolServiceImpl;
import com.dortaria.diffusion.loadbalancing.RoundRobinLoadBalancer;
import com.dortaria.diffusion.loadbalancing.StickyLoadBalancerPool;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nLogger.Translation;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.MBeanRegistrationService;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.management.jmx.JmxServicesImpl;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.ServerMessageQueueConfiguration;
import com.dortaria.diffusion.messaging.MessagingServicesImpl;
import com.dortaria.diffusion.metrics.ServiceMetricsImpl;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.mqtt.sessiontakeover.ClusterMQTTSessionTakeOver;
import com.dortaria.diffusion.mqtt.sessiontakeover.LocalMQTTSessionTakeOver;
import com.dortaria.diffusion.multiplexer.server.MultiplexerDiagnosticsCsv;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManagerImpl;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFiltersImpl;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.file.BranchMappingTableFileStoreImpl;
import com.dortaria.diffusion.persistence.file.FileDiagnosticLoggerImpl;
import com.dortaria.diffusion.persistence.file.FileLoggerImpl;
import com.dortaria.diffusion.persistence.file.FilePersistenceManagerImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.file.GatewayClientFileStoreImpl;
import com.dortaria.diffusion.persistence.file.MetricAlertFileStoreImpl;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.file.PersistenceFileStoreImpl;
import com.dortaria.diffusion.persistence.file.RemoteServerFileStoreImpl;
import com.dortaria.diffusion.persistence.file.SessionMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.file.TopicViewFileStoreImpl;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.MetricAlertPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.RemoteServerPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SessionMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.replication.BasicRecoveryLogger;
import com.dortaria.diffusion.replication.SerialisedObjectRestorerImpl;
import com.dortaria.diffusion.replication.hazelcast.ClusterHandlerListener;
import com.dortaria.diffusion.replication.hazelcast.DiffusionQuorumListener;
import com.dortaria.diffusion.replication.hazelcast.DiffusionQuorumStartupCheck;
import com.dortaria.diffusion.replication.hazelcast.GlobalHandlerMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.HazelcastInstanceProvider;
import com.dortaria.diffusion.replication.hazelcast.HazelcastKubernetesConfigurator;
import com.dortaria.diffusion.replication.hazelcast.HzClusterService;
import com.dortaria.diffusion.replication.hazelcast.OversizeForQuorumListener;
import com.dortaria.diffusion.replication.hazelcast.PathHandlerMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.QuorumConfigurator;
import com.dortaria.diffusion.replication.hazelcast.RemoteEphemeralPortsImpl;
import com.dortaria.diffusion.replication.hazelcast.SerialiserConfigurator;
import com.dortaria.diffusion.replication.hazelcast.SessionsMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.SessionsToServerMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.clustering.authentication.CredentialsMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.clustering.authentication.HazelcastClusterPeerCredentialsManager;
import com.dortaria.diffusion.replication.missingtopics.ReplicationMissingTopicNotifierFactory;
import com.dortaria.diffusion.replication.partitions.AllPartitionsReady;
import com.dortaria.diffusion.replication.partitions.BasicRecoverPartition;
import com.dortaria.diffusion.replication.partitions.DelegatingMigrationListener;
import com.dortaria.diffusion.replication.partitions.MigrationListenerConfigurator;
import com.dortaria.diffusion.replication.partitions.Partition0Ready;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer.PartitionClaimerSupplier;
import com.dortaria.diffusion.replication.partitions.PartitionClaimerImpl;
import com.dortaria.diffusion.replication.partitions.PartitionMigrationWatcher;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.partitions.PartitionOwnersImpl;
import com.dortaria.diffusion.replication.session.DisabledSessionReplicationStrategy;
import com.dortaria.diffusion.replication.session.EnabledSessionReplicationStrategy;
import com.dortaria.diffusion.replication.streams.inbound.PartitionEventService;
import com.dortaria.diffusion.replication.streams.inbound.RemoveSerialisedObjectService;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRoutingImpl;
import com.dortaria.diffusion.replication.streams.inbound.SendSerialisedObjectService;
import com.dortaria.diffusion.replication.streams.outbound.OutboundReplicationStreamsImpl;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcasterImpl;
import com.dortaria.diffusion.replication.topic.ClusterTopicSpecifications;
import com.dortaria.diffusion.replication.topic.TopicRecoveryLogger;
import com.dortaria.diffusion.replication.topic.log.CompactionFailureHandlerImpl;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperationsImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioningImpl;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationMapConfigurator;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationRecoverPartition;
import com.dortaria.diffusion.replication.topic.paths.DisabledReplicationPaths;
import com.dortaria.diffusion.replication.topic.paths.EnabledReplicationPaths;
import com.dortaria.diffusion.security.ReplicationSecurityServicesImpl;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.services.SecurityConfigurationService;
import com.dortaria.diffusion.security.services.SystemAuthenticationConfigurationService;
import com.dortaria.diffusion.security.services.UpdateSecurityStoreService;
import com.dortaria.diffusion.security.services.UpdateSystemAuthenticationStoreService;
import com.dortaria.diffusion.server.classloader.ApplicationClassLoader;
import com.dortaria.diffusion.server.container.ApplicationContainerImpl;
import com.dortaria.diffusion.server.control.services.ReplaceLicenceService;
import com.dortaria.diffusion.server.control.services.SessionsToControlPoints;
import com.dortaria.diffusion.server.hooks.HookRunner;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerProvider;
import com.dortaria.diffusion.server.security.authentication.ClientAuthenticatorFactoryImpl;
import com.dortaria.diffusion.server.security.authentication.ReplicationClientAuthenticatorFactory;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexesImpl;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionsImpactCalculator;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.UsageSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UsageSystemAuthenticationStore;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.server.start.FatalStartException;
import com.dortaria.diffusion.servers.CreateRemoteServerService;
import com.dortaria.diffusion.servers.ListRemoteServersService;
import com.dortaria.diffusion.servers.RemoteServerClusteringImpl;
import com.dortaria.diffusion.servers.RemoteServerManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManager;
import com.dortaria.diffusion.servers.RemoteServerPrimaryLinkManagerImpl;
import com.dortaria.diffusion.servers.RemoteServerServicesImpl;
import com.dortaria.diffusion.servers.RemoteServerTopicManagerFactoryImpl;
import com.dortaria.diffusion.servers.RemoteTopicViewManagement;
import com.dortaria.diffusion.servers.RemoteTopicViewManagementImpl;
import com.dortaria.diffusion.servers.RemoveRemoteServerService;
import com.dortaria.diffusion.servers.ReplicationRemoteServerPrimaryLinkManagerImpl;
import com.dortaria.diffusion.servers.ReplicationRemoteServerServicesImpl;
import com.dortaria.diffusion.servers.routing.TopicRoutingProvider;
import com.dortaria.diffusion.service.GetMetricsService;
import com.dortaria.diffusion.service.ListMetricAlertsService;
import com.dortaria.diffusion.service.MetricAlertChecker;
import com.dortaria.diffusion.service.MetricAlertManager;
import com.dortaria.diffusion.service.MetricAlertServicesImpl;
import com.dortaria.diffusion.service.PrometheusMetricsServicesImpl;
import com.dortaria.diffusion.service.RemoveMetricAlertService;
import com.dortaria.diffusion.service.SetMetricAlertService;
import com.dortaria.diffusion.sessionlocks.GetSessionLockService;
import com.dortaria.diffusion.sessionlocks.GetSessionLocksService;
import com.dortaria.diffusion.sessionlocks.ServerSessionLocksImpl;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.sessionlocks.StandaloneGlobalSessionLocks;
import com.dortaria.diffusion.sessionlocks.cluster.ClusterGlobalSessionLocksImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableServicesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTreeImpl;
import com.dortaria.diffusion.sessiontrees.GetBranchMappingTableService;
import com.dortaria.diffusion.sessiontrees.GetSessionTreeBranchesService;
import com.dortaria.diffusion.sessiontrees.PutBranchMappingTableService;
import com.dortaria.diffusion.sessiontrees.ReplicationBranchMappingTableServicesImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.LogStatistics;
import com.dortaria.diffusion.statistics.MetricRegistryListenerService;
import com.dortaria.diffusion.statistics.NonI18nLogMetricInterceptor;
import com.dortaria.diffusion.statistics.SessionCountsImpl;
import com.dortaria.diffusion.statistics.SessionCountsServiceImpl;
import com.dortaria.diffusion.statistics.StatisticsServiceImpl;
import com.dortaria.diffusion.statistics.alerts.ReplicationMetricAlertServicesImpl;
import com.dortaria.diffusion.statistics.collectors.ServerStatisticsCollectorImpl;
import com.dortaria.diffusion.statistics.metriccollectors.MetricCollectorsMXBeanImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ReplicationSessionMetricCollectorServicesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ReplicationTopicMetricCollectorServicesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.ServerTopicCount;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorMatcherImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListSessionMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.ListTopicMetricCollectorsService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.PutTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveSessionMetricCollectorService;
import com.dortaria.diffusion.statistics.metriccollectors.service.RemoveTopicMetricCollectorService;
import com.dortaria.diffusion.statistics.metrics.MetricsServicesImpl;
import com.dortaria.diffusion.statistics.metrics.service.GetMeasuredEntityClassMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService;
import com.dortaria.diffusion.statistics.metrics.service.GetServerMetricsService.ServerMetricsSupplier;
import com.dortaria.diffusion.statistics.metrics.service.MeasuredEntityClassMetricsCollator;
import com.dortaria.diffusion.statistics.prometheus.JavaMetricExports;
import com.dortaria.diffusion.statistics.prometheus.MBeanExportsImpl;
import com.dortaria.diffusion.statistics.prometheus.PrometheusIntegration;
import com.dortaria.diffusion.statistics.prometheus.ServerMetricExports;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.threads.ThreadTimeoutSupervisor;
import com.dortaria.diffusion.time.ServerStopwatch;
import com.dortaria.diffusion.time.Stopwatch;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.ReplicationTopicManagerImpl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topic.mqtt.ForwardedMQTTPublishService;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateRouterImpl;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateServicesImpl;
import com.dortaria.diffusion.topic.mqtt.ReplicationMQTTTopicUpdateRouterImpl;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.delay.store.DelayStoreImpl;
import com.dortaria.diffusion.topics.removal.ReplicationTopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalDownstreamChecksImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManagerStarter;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.update.registry.updaters.ReplicationConditionalUpdater;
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
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactoryImpl;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.topics.views.management.CreateTopicViewService;
import com.dortaria.diffusion.topics.views.management.GetTopicViewService;
import com.dortaria.diffusion.topics.views.management.ListTopicViewsService;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappingsImpl;
import com.dortaria.diffusion.topics.views.management.RemoveTopicViewService;
import com.dortaria.diffusion.topics.views.management.ReplicationTopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.config.UsageCollectorConfig;
import com.dortaria.diffusion.usage.config.UsageProviderConfig;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.manager.NullUsageCollectorManagerImpl;
import com.dortaria.diffusion.usage.manager.UsageCollectorManager;
import com.dortaria.diffusion.usage.manager.UsageCollectorManagerProviderAdapter;
import com.dortaria.diffusion.usage.manager.UsageManagerStarter;
import com.dortaria.diffusion.usage.manager.UsageProviderManager;
import com.dortaria.diffusion.usage.manager.UsageProviderManagerProviderAdapter;
import com.dortaria.diffusion.usage.manager.UsageSnapshotService;
import com.dortaria.diffusion.usage.persistence.UsageCollectorFileSystemImpl;
import com.dortaria.diffusion.usage.persistence.UsageCollectorSnapshotConsumer;
import com.dortaria.diffusion.usage.provider.UsageProviderLinkProviderAdapter;
import com.dortaria.diffusion.usage.provider.UsageProviderLinkStarter;
import com.dortaria.diffusion.utils.bytebuffer.ServerByteBufferPoolImpl;
import com.dortaria.diffusion.utils.chain.ChainBuilder;
import com.dortaria.diffusion.utils.string.ServerStringUtils;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.webserver.WebServerManagerImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoaderImpl;
import com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;
import com.dortaria.repackaged.picocontainer.PicoException;
import com.dortaria.repackaged.picocontainer.adapters.InstanceAdapter;
import com.dortaria.repackaged.picocontainer.parameters.ComponentParameter;
import com.dortaria.repackaged.picocontainer.parameters.ConstantParameter;

import io.prometheus.client.CollectorRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Diffusion Server initialiser.
 */
@SuppressWarnings("PMD.CouplingBetweenObjects")
public final class DiffusionController implements Shutdown {

    /**
     * Shared by the controller and its nested MBean; some calls pass message keys with arguments,
     * others plain text with placeholders, as in the transition debug message.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(DiffusionController.class);
    /**
     * Name of the platform operating system MXBean, built once so the swap and physical memory
     * getters can read its attributes by name on every call.
     */
    private static final ObjectName OS_MBEAN_NAME;

    static {
        try {
            // The name is a fixed literal, so the checked MalformedObjectNameException is turned
            // into an AssertionError instead of being declared by a static initialiser, which
            // cannot throw checked exceptions.
            OS_MBEAN_NAME = new ObjectName("java.lang:type=OperatingSystem");
        }
        catch (MalformedObjectNameException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Implementation of {@link DiffusionControllerMXBean}.
     */
    @ThreadSafe
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public static final class MBeanImpl implements DiffusionControllerMXBean {

        /**
         * Source of both uptime and start time; the constructor takes the deprecated
         * ServerStopwatch type, which the caching container supplies as the single ServerStopwatch
         * instance it builds.
         */
        private final Stopwatch stopwatch;

        /**
         * Answers getNumberOfTopics and nothing else.
         */
        private final ServerTopicCount topicCount;

        /**
         * Backs the licence expiry date and licence property getters; the container injects the
         * LicenceQuery instance registered through an InstanceAdapter during configuration.
         */
        private final LicenceQuery licence;

        /**
         * The controller itself, registered as the Shutdown component, so stopController ends up
         * in DiffusionController.shutdown.
         */
        private final Shutdown shutdown;

        /**
         * Supplies the build date and release string; it is the ProductManifestImpl created in the
         * controller constructor.
         */
        private final ProductManifest productManifest;

        /**
         * Queried for lock allocations, either one lock by name or all of them keyed by name.
         */
        private final SessionLockQueries sessionLocks;

        /**
         * Called by the container through constructor injection when MBeanImpl is first resolved;
         * it only stores its arguments and does no work of its own.
         */
        public MBeanImpl(
                ServerTopicCount topicCount,
                LicenceQuery licence,
                Shutdown shutdown,
                ProductManifest productManifest,
                SessionLockQueries sessionLocks,
                @SuppressWarnings("deprecation") ServerStopwatch stopwatch) {
            this.topicCount = topicCount;
            this.licence = licence;
            this.shutdown = shutdown;
            this.productManifest = productManifest;
            this.sessionLocks = sessionLocks;
            this.stopwatch = stopwatch;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("deprecation")
        @Override
        public void stopController() {
            // No arguments passed, use default shutdown message
            stopController(null, null);
        }

        /**
         * The CONTROL_SERVER check runs on the invoking thread, so a caller lacking the permission
         * fails here and no shutdown thread is ever created; the caller's principal is captured
         * next for use on the new thread.
         */
        @Override
        @GlobalPermissions(CONTROL_SERVER)
        public void stopController(final String reason, final String adminName) {
            AccessControl.check(ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER));

            // Stop in another thread
            final AuthenticatedPrincipal principal = currentPrincipal();
            // A separate thread lets this JMX operation return without waiting for the container
            // to stop; shutdown may end by calling exitManager.exitIfStandalone, which this caller
            // never waits on.
            Thread shutdownThread = new Thread("StopControllerShutdown") {
                @Override
                public void run() {
                    // Pass through the caller's principal to the shutdown call
                    try (RestoreAuthentication ra = withAuthenticatedPrincipal(principal)) {
                        // The captured principal is re-established for the duration of the call,
                        // so shutdown's own CONTROL_SERVER check is made for the same caller; a
                        // null reason or admin name, as from the no-argument overload, is logged
                        // as unspecified or anonymous.
                        shutdown.shutdown(reason, adminName);
                    }
                }
            };
            // The thread is not joined, so any exception thrown by shutdown stays on that thread
            // and never reaches the JMX caller.
            shutdownThread.start();
        }

        @Override
        public String getUptime() {
            // Formats the same millisecond figure getUptimeMillis returns, for readers who want a
            // human duration rather than a number.
            return ServerStringUtils.formatDuration(getUptimeMillis());
        }

        @Override
        public long getUptimeMillis() {
            // Milliseconds elapsed since the stopwatch started, as measured by ServerStopwatch.
            return stopwatch.elapsed();
        }

        @Override
        public Date getLicenseExpiryDate() {
            // Converts the licence's expiry instant to a legacy Date because the MXBean interface
            // exposes a Date.
            return Date.from(licence.getExpires());
        }

        @Override
        public Map<String, String> getLicenseProperties() {
            // Reports the licence's key and value properties as the licence query returns them.
            return licence.getProperties();
        }

        @Override
        public void checkLicense() {
            // Intentionally does nothing
        }

        @Override
        public long getFreeMemory() {
            // Bytes free within the heap currently allocated; the figure changes as the JVM grows
            // or shrinks the heap, so read it together with getTotalMemory.
            return Runtime.getRuntime().freeMemory();
        }

        @Override
        public long getMaxMemory() {
            // Upper limit in bytes the JVM will try to use for the heap.
            return Runtime.getRuntime().maxMemory();
        }

        @Override
        public long getTotalMemory() {
            // Bytes currently allocated to the heap; the free figure is part of this total, so
            // used heap is total minus free.
            return Runtime.getRuntime().totalMemory();
        }

        @Override
        public String getBuildDate() {
            return productManifest.getBuildDate();
        }

        @Override
        public String getRelease() {
            return productManifest.getReleaseString();
        }

        @Override
        public String getUserDirectory() {
            // Reads the JVM working directory property; a missing property gives an empty string
            // rather than null, so JMX clients always see a string value.
            String result = getSystemProperty("user.dir");
            return result == null ? "" : result;
        }

        @Override
        public String getUserName() {
            // Same null-to-empty rule as getUserDirectory, applied to the account name the JVM
            // runs under.
            String result = getSystemProperty("user.name");
            return result == null ? "" : result;
        }

        @Override
        public String getTimeZone() {
            // Display name, in the default locale, of the JVM default time zone, taken from a
            // fresh Calendar on each call.
            return Calendar.getInstance().getTimeZone().getDisplayName();
        }

        @Override
        public Date getStartDate() {
            // Wraps the stopwatch start time, which Date reads as milliseconds since the epoch.
            return new Date(getStartDateMillis());
        }

        @Override
        public long getStartDateMillis() {
            return stopwatch.startTimeMillis();
        }

        @Override
        public long getUsedSwapSpaceSize() {
            // Reads two attributes from the operating system MXBean and returns total minus free;
            // for example 8,589,934,592 total and 2,147,483,648 free gives 6,442,450,944 bytes
            // used.
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            try {
                long totalSwap =
                    (Long) mbs.getAttribute(OS_MBEAN_NAME, "TotalSwapSpaceSize");
                long freeSwapSpace =
                    (Long) mbs.getAttribute(OS_MBEAN_NAME, "FreeSwapSpaceSize");
                return totalSwap - freeSwapSpace;
            }
            catch (JMException ex) {
                // Any JMX failure is logged and reported as -1, a figure no real byte count can
                // take, so callers can tell it from a reading.
                LOG.error("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE", ex);
                return -1;
            }
        }

        @Override
        public long getUsedPhysicalMemorySize() {
            // Same approach as getUsedSwapSpaceSize over the physical memory attributes; for
            // example 16,000 total and 4,000 free gives 12,000 bytes used.
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            try {
                long totalPhysicalMemory =
                    (Long) mbs.getAttribute(OS_MBEAN_NAME, "TotalPhysicalMemorySize");
                long freePhysicalMemory =
                    (Long) mbs.getAttribute(OS_MBEAN_NAME, "FreePhysicalMemorySize");
                return totalPhysicalMemory - freePhysicalMemory;
            }
            catch (JMException ex) {
                // As for swap, -1 signals that the attributes could not be read.
                LOG.error("DIFFUSION_CANNOT_GET_MBEAN_ATTRIBUTE", ex);
                return -1;
            }

        }

        @Override
        public long getNumberOfTopics() {
            // Delegates to the server-wide topic count component.
            return topicCount.getTopicCount();
        }

        @Override
        public Map<String, SessionLockBean> getSessionLocks() {
            // All current lock allocations, keyed by lock name.
            return sessionLocks.getAllLockAllocations();
        }

        @Override
        public SessionLockBean getSessionLock(String lockName) {
            // An unknown lock name gives an empty Optional, mapped to null so that JMX clients see
            // no value.
            return sessionLocks.getLockAllocation(lockName).orElse(null);
        }
    }

    /**
     * Guarded by the controller's monitor; as a HashSet it holds each listener once, so adding one
     * listener twice keeps a single entry, and notification order is unspecified.
     */
    @GuardedBy("this")
    private final Set<LifecycleListener> lifecycleHandlers = new HashSet<>();

    /**
    * Add a {@link LifecycleListener} instance that will be notified about the
    * server at startup and shutdown. The listener code is executed
    * synchronously in the startup/shutdown thread so should be as
    * quick as possible.
    *
    * <p>
    * The listener will get notified immediately upon adding the
    * listener if the server has left its initial state.
    *
    * @param callback the callback to call
    */
    public synchronized void addLifecycleListener(final LifecycleListener callback) {
        // Adding and reading the state happen under the same lock that changeState takes, so a
        // listener cannot miss a transition that happens between being added and being told the
        // current state.
        lifecycleHandlers.add(callback);
        // If there's no state yet, then we've not started, so it will be notified later.
        // Otherwise, tell the new callback the current state directly.
        if (state != INITIAL) {
            // The callback runs while the controller's lock is held, so a callback that waits on
            // another thread which itself needs this controller, for example to call isStarted,
            // would block both.
            callback.onStateChanged(state);
        }
    }

    /**
     * Remove a {@link LifecycleListener} instance that was registered previously
     * via {@link #addLifecycleListener}.
     *
     * @param callback the callback to remove
     */
    public synchronized void removeLifecycleListener(final LifecycleListener callback) {
        // Removing a listener that was never added has no effect.
        lifecycleHandlers.remove(callback);
    }

    /**
     * Built in the constructor; every component and adapter the server uses is registered here,
     * start configures and starts it, and shutdown stops and disposes it.
     */
    private final MutablePicoContainer container;

    /**
     * Current lifecycle state; it is read and written only in synchronized methods and changed
     * only through changeState, so every transition is validated and listeners are told.
     */
    @GuardedBy("this")
    private State state = INITIAL;

    /**
     * Kept for its extension directory, which configureContainerInternal gives to the application
     * class loader, and registered as a component for others to use.
     */
    private final BootstrapConfig bootstrapConfig;
    /**
     * Receives this controller as its shutdown handler only after a fully successful start, and is
     * asked to exit at the end of shutdown.
     */
    private final ExitManager exitManager;

    /**
     * Constructs a new instance with the given configuration.
     *
     * @param config the bootstrap configuration
     * @param mode the server mode
     * @param exitManager the mechanism to exit this JVM
     * @param picoOverrides map of service classes to subclasses for overriding
     */
    public DiffusionController(
        BootstrapConfig config,
        ServerMode mode,
        ExitManager exitManager,
        Map<Class<?>, Class<?>> picoOverrides) throws ConfigException {
        // Only configuration-loading and metrics components are registered at construction; the
        // main component set is registered in start, so configuration can still be changed through
        // getServerConfig before start locks it.
        bootstrapConfig = config;
        this.exitManager = exitManager;

        // Create and populate the container
        container =
                new OverriddenPicoContainer(
                        new PicoBuilder()
                                .withCaching()
                                .withConstructorInjection()
                                .withLifecycle()
                                .withLocking()
                                .build(),
                        picoOverrides);

        // Both are registered as instances, so the container hands these exact objects to any
        // component that needs them; serverConfig receives the configuration properties at the end
        // of this constructor.
        ProductManifest manifest = new ProductManifestImpl();
        ServerConfigImpl serverConfig = new ServerConfigImpl();

        // XmlConfigurationLoaderImpl gets its first constructor argument resolved by the container
        // and its second fixed to the context class loader of the thread constructing the
        // controller.
        container.addComponent(config)
            .addComponent(manifest)
            .addComponent(XmlConfigurationLoader.class,
                XmlConfigurationLoaderImpl.class,
                ComponentParameter.DEFAULT,
                new ConstantParameter(Thread.currentThread().getContextClassLoader()))
            .addComponent(serverConfig)
            .addComponent(mode)
            .addComponent(DiffusionMetricRegistryImpl.class)
            .addComponent(LogStatistics.class)
            .addComponent(NonI18nLogMetricInterceptor.class);

        // Force initialisation so that metrics can start being collected.
        container.getComponent(NonI18nLogMetricInterceptor.class);

        // Fetching the loader makes the container build it now, using the context class loader
        // fixed at registration.
        XmlConfigurationLoader configurationLoader = container.getComponent(XmlConfigurationLoader.class);
        ApplyConfiguration configurator =
            new ApplyConfiguration(configurationLoader);

        // Compares the simple class name of the bound SLF4J logger factory with
        // Log4jLoggerFactory; any other binding only logs an informational notice and start-up
        // continues.
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        if (!"Log4jLoggerFactory".equals(iLoggerFactory.getClass().getSimpleName())) {
            LOG.info("LOGS_PROVIDER_NON_STANDARD_SLF4J");
        }
        // The guard avoids reading JVM properties and the runtime name when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info("LOGS_PROVIDER_VERSIONS",
                manifest.getProductName(),
                manifest.getReleaseString(),
                manifest.getCodeName(),
                manifest.getChangeList(),
                ManagementFactory.getRuntimeMXBean().getName(),
                // Add some details about the virtual machine that Diffusion is running on
                getSystemProperty("java.vm.vendor"),
                getSystemProperty("java.vm.name"),
                getSystemProperty("java.version"));
        }

        // Apply the configuration properties to the server configuration
        configurator.configureServer(serverConfig, config.getProperties());
    }

    /**
     * @return the {@link ServerConfig} to set up the startup configuration.
     */
    public ServerConfig getServerConfig() {
        // Looks the configuration up by interface; the match is the ServerConfigImpl registered in
        // the constructor, so changes made through it before start are what
        // configureContainerInternal later reads.
        return container.getComponent(ServerConfig.class);
    }

    /** @return the server's component of the type, built if need be; null if it has none */
    <T> T getComponent(Class<T> type) {
        // Because the container was built with caching, repeated calls for one type return one
        // shared instance rather than a new one each time.
        return container.getComponent(type);
    }

    /**
     * Change server state, then notify all waiters that state has changed.
     *
     * @param newState the new state
     * @return {@code false} if the change of state may not be made.
     */
    private synchronized boolean changeState(State newState) {
        // Example: from STARTING, shutdown's request for STOPPING succeeds and notifies listeners,
        // so start's later request for STARTED fails here and returns false without notifying
        // anyone.
        final State oldState = state;

        if (!isValidTransition(oldState, newState)) {
            // Refusals are only debug logged; callers decide from the return value whether this is
            // an error, as start does with its first transition and shutdown does by returning
            // quietly.
            LOG.debug("Can't transition from {} -> {}", oldState, newState);
            return false;
        }
        state = newState;

        // Notify handlers that the state has changed
        if (oldState != newState) {
            // Listeners run synchronously on the calling thread with the lock held; an exception
            // from one propagates out after the state has already changed and skips the listeners
            // after it.
            lifecycleHandlers.forEach(handler -> handler.onStateChanged(newState));
        }

        // Wakes threads waiting on this controller's monitor; they run once this synchronized
        // method returns and releases the lock.
        notifyAll();
        return true;
    }

    /**
     * Allowed moves follow one path INITIAL, STARTING, STARTED, STOPPING, STOPPED, with STOPPING
     * reachable from each of the first three and nothing leaving STOPPED; staying in the same
     * state is never allowed, so a second start or a second shutdown is refused.
     */
    private static boolean isValidTransition(State previous, State next) {
        switch (previous) {
        case INITIAL:
            return next == STARTING || next == STOPPING;
        case STARTING:
            return next == STARTED || next == STOPPING;
        case STARTED:
            return next == STOPPING;
        case STOPPING:
            return next == STOPPED;
        case STOPPED:
            return false;
        // Any other constant of the state enum is refused.
        default:
            return false;
        }
    }

    /**
     * Synchronized so that a reader on another thread sees the latest state written by
     * changeState.
     */
    private synchronized boolean stateIs(State s) {
        return state == s;
    }

    /**
     * @return {@code true} iff the server has started.
     */
    public boolean isStarted() {
        // True only while STARTED; it is false during STARTING and from the moment shutdown moves
        // to STOPPING.
        return stateIs(STARTED);
    }

    /**
     * @return {@code true} iff the server has stopped.
     */
    public boolean isStopped() {
        // False during STOPPING; true only once shutdown has disposed the container and disabled
        // the client API.
        return stateIs(STOPPED);
    }

    /**
     * start the server.
     *
     * @throws CheckedDiffusionException if it cannot start.
     */
    public void start() throws CheckedDiffusionException {
        // Only an INITIAL controller may move to STARTING, so a second call, or a call after
        // shutdown has begun, fails with IllegalStateException before any component is touched.
        if (!changeState(STARTING)) {
            throw new IllegalStateException("Started more than once");
        }
        try {
            // Registration must finish before the container starts, because startContainerInternal
            // looks up components that only configureContainer registers.
            configureContainer();
            startContainer();
        }
        catch (final DiffusionLicenceException e) {
            // trim the stack trace of the DiffusionLicenceException and it's cause.
            // so those do not show in the logs, and the final message is clear.
            e.fillInStackTrace();
            // fillInStackTrace replaces the recorded trace with one taken at this frame, keeping
            // the logged trace short; the direct cause gets the same treatment, but deeper causes
            // keep their traces.
            Throwable cause = e.getCause();
            if (cause != null) {
                cause.fillInStackTrace();
            }
            // Only licence failures are trimmed; every other failure propagates from configuration
            // or start with its full trace.
            throw e; // rethrow the trimmed exception.
        }
        // Only add the shutdown handler for a complete successful start
        exitManager.registerShutdownHandler(this);
        // If shutdown ran on another thread during start the state is no longer STARTING, so this
        // transition is refused and the started message is not logged, though the shutdown handler
        // is already registered.
        if (changeState(STARTED)) {
            LOG.info("DIFFUSION_SERVER_STARTED");
        }
    }

    /**
     * {@code PicoException}s just wrap things, so unwrap this until we find a checked or licence exception. This
     * normally means that these can be thrown by {@link MutablePicoContainer#addComponent(Object)}, even though this is
     * not declared for the method.
     *
     * @param e a possibly double wrapped exception
     * @throws CheckedDiffusionException any unwrapped checked exception
     * @throws DiffusionLicenceException any unwrapped licencing exception
     * @throws DiffusionRuntimeException any unwrapped runtime exception
     * @throws Error             any unwrapped error
     */
    private static void unwrapPicoException(final PicoException e) throws CheckedDiffusionException {
        // Walks the cause chain from the first cause outwards, trying the four types in order at
        // each link and throwing the first match. Example: PicoException, then
        // IllegalStateException, then CheckedDiffusionException throws the
        // CheckedDiffusionException at the third link. If nothing matches the method returns
        // normally and the caller rethrows the original.
        Throwable c = e.getCause();
        while (c != null) {
            rethrow(c, CheckedDiffusionException.class);
            rethrow(c, DiffusionLicenceException.class);
            rethrow(c, DiffusionRuntimeException.class);
            rethrow(c, Error.class);
            c = c.getCause();
        }
    }

    /**
     * The type parameter lets one helper throw checked and unchecked types alike; clazz.cast
     * narrows the throwable to T so the throws clause covers it, and a non-matching throwable is
     * simply ignored.
     */
    private static <T extends Throwable> void rethrow(final Throwable t, final Class<T> clazz) throws T {
        if (clazz.isInstance(t)) {
            throw clazz.cast(t);
        }
    }

    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    MutablePicoContainer configureContainer() throws CheckedDiffusionException {
        // Returns the populated container to callers in this package; a PicoException is unwrapped
        // so callers see the underlying Diffusion exception or Error wherever the chain holds one.
        try {
            return configureContainerInternal();
        }
        catch (final PicoException e) {
            unwrapPicoException(e);
            // Reached only when no cause in the chain matched, so the container's own exception is
            // rethrown unchanged.
            throw e;
        }
    }

    private MutablePicoContainer configureContainerInternal() throws CheckedDiffusionException {
        // The same ServerConfigImpl instance the constructor filled from properties, including any
        // changes made through getServerConfig before start.
        final ServerConfigImpl serverConfig = container.getComponent(ServerConfigImpl.class);

        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // Built inside a privileged block, so when a security manager is present it checks this
        // code's permissions rather than its callers' for creating a class loader; the loader
        // covers the configured user libraries and the bootstrap extension directory.
        final ApplicationClassLoader applicationClassLoader =
            AccessController.doPrivileged((PrivilegedAction<ApplicationClassLoader>) () ->
                new ApplicationClassLoader(
                    contextClassLoader,
                    serverConfig.getUserLibraries(),
                    bootstrapConfig.getExtDirectory().toFile()));

        // ApplicationContainerImpl can depend on the class loader registered just before it in the
        // same chain.
        container.addComponent(applicationClassLoader)
            .addComponent(ApplicationContainerImpl.class);

        // Fetching LicenceLoaderImpl builds it and loads the licence at once; the resulting
        // LicenceQuery is registered as a fixed instance, so every component that asks for it sees
        // this one licence object.
        container.addComponent(LicenceLoaderImpl.class)
            .addAdapter(
                new InstanceAdapter<>(
                    LicenceQuery.class,
                    container.getComponent(LicenceLoaderImpl.class).getLicence()));

        if (LOG.isInfoEnabled()) {
            LOG.info("DIFFUSION_SERVER_STARTING", serverConfig.getServerName());
            LOG.info("DIFFUSION_MAX_MESSAGE_SIZE", serverConfig.getMaximumMessageSize());
        }

        // validate receives the licence, so its checks can take the licensed features into
        // account; it runs before any further registration, so a rejected configuration stops
        // start-up here.
        serverConfig.validate(container.getComponent(LicenceQuery.class));

        // Kept for configureReplication at the end of this method; the long chain that follows
        // registers configuration sections as instances and the rest as classes the container
        // builds on first lookup. The named WeakValueCache entries ts-cache and
        // topic-removal-policy-cache are registered last, yet ServerTopicSelectorParserImpl and
        // TopicRemovalPolicyServicesImpl can refer to them by key because construction happens
        // only when those components are first looked up. The controller is registered as the
        // Shutdown instance.
        ReplicationConfigImpl replicationConfig = serverConfig.getReplication();

        // Register the Configuration objects as components
        container
        .addAdapter(new AllSerialisersProvider())
        .addAdapter(new AuthenticationManagerProvider())
        .addAdapter(new LoggingAuthorisationProvider())
        .addComponent(ChainBuilder.createPlasticClassPool(contextClassLoader))
        .addComponent(serverConfig.getGeoIp())
        .addComponent(serverConfig.getHooks())
        .addComponent(serverConfig.getLogging())
        .addComponent(serverConfig.getManagement())
        .addComponent(serverConfig.getQueues())
        .addComponent(replicationConfig)
        .addComponent(serverConfig.getPersistence())
        .addComponent(serverConfig.getReplication().getSessionReplication())
        .addComponent(serverConfig.getReplication().getTopicReplication())
        .addComponent(serverConfig.getSecurity())
        .addComponent(serverConfig.getSecurity().getSystemAuthenticationHandler())
        .addComponent(serverConfig.getStatistics().getClientStatistics())
        .addComponent(serverConfig.getThreads())
        .addComponent(serverConfig.getTimeouts())
        .addComponent(serverConfig.getSelectorThreadPools())
        .addComponent(serverConfig.getConsoleMonitoredLog())
        .addComponent(serverConfig.getDefaultLogDirectory())

        // Register the components using default parameters
        .addComponent(ApplyDelayedOperations.class)
        .addComponent(BackgroundThreadPoolImpl.class)
        .addComponent(BranchMappingTableFileStoreImpl.class)
        .addComponent(BranchMappingTablePersistenceSerialiser.class)
        .addComponent(BranchMappingTreeImpl.class)
        .addComponent(CborIndexCacheImpl.class)
        .addComponent(ClientFactory.class)
        .addComponent(ClientManagerImpl.class)
        .addComponent(ClientSessionsImpl.class)
        .addComponent(CollectorRegistry.defaultRegistry)
        .addComponent(ConflatingMessageQueueFactory.class)
        .addComponent(ConfiguredReplicationConnector.class)
        .addComponent(ConnectorManagerImpl.class)
        .addComponent(ConstraintEvaluator.class)
        .addComponent(ControlRegistryImpl.class)
        .addComponent(DefaultRolesImpl.class)
        .addComponent(DelayStoreImpl.class)
        .addComponent(DirectoriesImpl.class)
        .addComponent(ExecutionPoolManager.class)
        .addComponent(FanOutManagerImpl.class)
        .addComponent(FileDiagnosticLoggerImpl.class)
        .addComponent(FileRecordFactoriesImpl.class)
        .addComponent(GatewayClientFileStoreImpl.class)
        .addComponent(GatewayClientPersistenceSerialiser.class)
        .addComponent(GeoIPManagerImpl.class)
        .addComponent(FixedSessionPropertiesGenerator.class)
        .addComponent(HookRunner.class)
        .addComponent(InternalTopicSpecificationFactoryImpl.class)
        .addComponent(JavaMetricExports.class)
        .addComponent(JSONPatcherImpl.class)
        .addComponent(LicenceMonitor.class)
        .addComponent(LogStatistics.MetricRegistryListener.class)
        .addComponent(ServerStopwatch.class)
        .addComponent(MBeanImpl.class)
        .addComponent(MBeanExportsImpl.class)
        .addComponent(MBeanRegistrationService.class)
        .addComponent(ManagementServiceImpl.class)
        .addComponent(MeasuredEntityClassMetricsCollator.class)
        .addComponent(MessageFromClientParser.class)
        .addComponent(MetricAlertFileStoreImpl.class)
        .addComponent(MetricAlertManager.class)
        .addComponent(MetricAlertChecker.class)
        .addComponent(MetricAlertParser.class)
        .addComponent(MetricAlertPersistenceSerialiser.class)
        .addComponent(MetricCollectorsMXBeanImpl.class)
        .addComponent(MetricRegistryListenerService.class)
        .addComponent(MQTTTopicUpdateServicesImpl.class)
        .addComponent(MultiplexerDiagnosticsCsv.class)
        .addComponent(MultiplexerManagerImpl.class)
        .addComponent(NoFlowControlBuilder.class)
        .addComponent(OneWayServiceLocatorImpl.class)
        .addComponent(PasswordSchemesImpl.class)
        .addComponent(PermissionIndexesImpl.class)
        .addComponent(PermissionsImpactCalculator.class)
        .addComponent(PersistenceCompacterFactoryImpl.class)
        .addComponent(PrometheusIntegration.class)
        .addComponent(ProtocolNegotiatorImpl.class)
        .addComponent(ReadinessConditionsImpl.class)
        .addComponent(ReferenceSourceMappingsImpl.class)
        .addComponent(RemoteServerManagerImpl.class)
        .addComponent(RemoteServerFileStoreImpl.class)
        .addComponent(RemoteServerPersistenceSerialiser.class)
        .addComponent(RemoteTopicViewManagementImpl.class)
        .addComponent(RemoteServerTopicManagerFactoryImpl.class)
        .addComponent(ReversePrimaryConnectorImpl.class)
        .addComponent(RoundRobinLoadBalancer.class)
        .addComponent(SelectorPoolManager.class)
        .addComponent(ServerByteBufferPoolImpl.class)
        .addComponent(ServerConnectionValidator.class)
        .addComponent(ServerMessageQueueConfiguration.class)
        .addComponent(ServerMetricExports.class)
        .addComponent(ServerMetricExports.RegistryListener.class)
        .addComponent(ServerServiceContext.class)
        .addComponent(ServerServiceRegistry.class)
        .addComponent(ServerSessionLocksImpl.class)
        .addComponent(ServerStatisticsCollectorImpl.class)
        .addComponent(ServerThreadPoolManager.class)
        .addComponent(
            ServerTopicSelectorParser.class,
            ServerTopicSelectorParserImpl.class,
            new ComponentParameter("ts-cache"))
        .addComponent(ServiceAdapter.class)
        .addComponent(ServiceImplementations.class)
        // The command services that ServiceImplementations routes the sessions' requests to
        .addComponent(CloseClientService.class)
        .addComponent(CloseClientFilterService.class)
        .addComponent(ChangeAuthorisationRolesService.class)
        .addComponent(ChangeAuthorisationRolesFilterService.class)
        .addComponent(SetClientQueueConflationService.class)
        .addComponent(SetClientQueueConflationFilterService.class)
        .addComponent(SetSessionPropertiesFilterService.class)
        .addComponent(GetSessionPropertiesService.class)
        .addComponent(GetSelectorsService.class)
        .addComponent(SessionEventListenerDeregistrationService.class)
        .addComponent(SessionEventListenerRegistrationService.class)
        .addComponent(SessionFetchService.class)
        .addComponent(SessionPropertiesListenerRegistrationService.class)
        .addComponent(SetSessionPropertiesService.class)
        .addComponent(SubscriptionControlFilterService.class)
        .addComponent(SubscriptionControlService.class)
        .addComponent(UnsubscribeAllByFilterService.class)
        .addComponent(UnsubscribeAllControlService.class)
        .addComponent(UnsubscriptionControlFilterService.class)
        .addComponent(UnsubscriptionControlService.class)
        .addComponent(GatewayClientRequestService.class)
        .addComponent(GatewayRegistrationService.class)
        .addComponent(GatewayValidationService.class)
        .addComponent(GetGatewayClientsService.class)
        .addComponent(RegisterGatewayClientService.class)
        .addComponent(RemoveGatewayClientService.class)
        .addComponent(SecurityConfigurationService.class)
        .addComponent(SystemAuthenticationConfigurationService.class)
        .addComponent(UpdateSecurityStoreService.class)
        .addComponent(UpdateSystemAuthenticationStoreService.class)
        .addComponent(ReplaceLicenceService.class)
        .addComponent(CreateRemoteServerService.class)
        .addComponent(ListRemoteServersService.class)
        .addComponent(RemoveRemoteServerService.class)
        .addComponent(GetMetricsService.class)
        .addComponent(ListMetricAlertsService.class)
        .addComponent(RemoveMetricAlertService.class)
        .addComponent(SetMetricAlertService.class)
        .addComponent(GetSessionLockService.class)
        .addComponent(GetSessionLocksService.class)
        .addComponent(ListSessionMetricCollectorsService.class)
        .addComponent(ListTopicMetricCollectorsService.class)
        .addComponent(PutSessionMetricCollectorService.class)
        .addComponent(PutTopicMetricCollectorService.class)
        .addComponent(RemoveSessionMetricCollectorService.class)
        .addComponent(RemoveTopicMetricCollectorService.class)
        .addComponent(GetMeasuredEntityClassMetricsService.class)
        .addComponent(GetServerMetricsService.class)
        .addComponent(TimeSeriesAppendService.class)
        .addComponent(TimeSeriesTimestampAppendService.class)
        .addComponent(GetTopicViewService.class)
        .addComponent(ListTopicViewsService.class)
        .addComponent(RemoveTopicViewService.class)
        .addComponent(AddTopicService.class)
        .addComponent(SetTopicService.class)
        .addComponent(ApplyDeltaService.class)
        .addComponent(AddTopicAndCreateUpdateStreamService.class)
        .addComponent(StreamSetService.class)
        .addComponent(StreamApplyDeltaService.class)
        .addComponent(CheckUpdateStreamService.class)
        .addComponent(TimeSeriesEditService.class)
        .addComponent(RangeQueryService.class)
        .addComponent(RemoveTopicsService.class)
        .addComponent(FetchTopicsService.class)
        .addComponent(CreateTopicViewService.class)
        .addComponent(PutBranchMappingTableService.class)
        .addComponent(GetBranchMappingTableService.class)
        .addComponent(GetSessionTreeBranchesService.class)
        .addComponent(UsageSnapshotService.class)
        .addComponent(ServerMetricsSupplier.class)
        .addComponent(ServiceMetricsImpl.class)
        .addComponent(SessionCountsImpl.class)
        .addComponent(SessionCountsImpl.MBean.class)
        .addComponent(SessionCountsServiceImpl.class)
        .addComponent(SessionExpiryManagerImpl.class)
        .addComponent(SessionEventSenderFactoriesImpl.class)
        .addComponent(SessionIdGeneratorImpl.class)
        .addComponent(SessionIndexImpl.class)
        .addComponent(SessionMetricCollectorFileStoreImpl.class)
        .addComponent(SessionMetricCollectorPersistenceSerialiser.class)
        .addComponent(SessionMetricsImpl.class)
        .addComponent(SessionPropertiesListenerRegistryImpl.class)
        .addComponent(SessionEventNotifiersImpl.class)
        .addComponent(SessionTokenGeneratorImpl.class)
        .addComponent(SessionsToControlPoints.class)
        .addComponent(Shutdown.class, this)
        .addComponent(StatisticsServiceImpl.class)
        .addComponent(StickyLoadBalancerPool.class)
        .addComponent(SubscriptionAuthorisationListener.class)
        .addComponent(SubscriptionFiltersImpl.class)
        .addComponent(ThreadTimeoutSupervisor.class)
        .addComponent(TimeSeriesRangeParserImpl.class)
        .addComponent(TopicContextImpl.class)
        .addComponent(TopicFactoryImpl.class)
        .addComponent(TopicTreeImpl.class)
        .addComponent(TopicIdGeneratorImpl.class)
        .addComponent(TopicMetricCollectorFileStoreImpl.class)
        .addComponent(TopicMetricCollectorIndexImpl.class)
        .addComponent(TopicMetricCollectorPersistenceSerialiser.class)
        .addComponent(TopicMetricsImpl.class)
        .addComponent(TopicRemovalDownstreamChecksImpl.class)
        .addComponent(
            TopicRemovalPolicyServices.class,
            TopicRemovalPolicyServicesImpl.class,
            ComponentParameter.DEFAULT,
            ComponentParameter.DEFAULT,
            new ComponentParameter("topic-removal-policy-cache"))
        .addComponent(TopicViewEvaluationContextFactoryImpl.class)
        .addComponent(TopicViewEvaluationImpl.class)
        .addComponent(TopicViewFileStoreImpl.class)
        .addComponent(TopicViewParserImpl.class)
        .addComponent(TopicViewPersistenceSerialiser.class)
        .addComponent(TopicViewStore.class)
        .addComponent(
            UnifiedSelectorFactory.class,
            LockFreeSelectorFactory.class,
            new ConstantParameter(LockFreeSelectorFactory.SERVER_TASK_QUEUE_SIZE))
        .addComponent(ServiceWiringFactoryImpl.class)
        .addComponent(WebServerManagerImpl.class)

        // Register components requiring non-default parameters or calculated dependencies
        .addComponent(
            "topic-removal-policy-cache",
            WeakValueCache.class,
            new ConstantParameter(60000L))
        .addComponent("ts-cache", WeakValueCache.class, new ConstantParameter(60000L));
        // The server's uptime counts from here, not from the stopwatch's first lookup at start
        container.getComponent(ServerStopwatch.class);

        // Set up the session globals for use in the server
        SessionGlobals.set(SessionGlobalsImpl.createServerSessionGlobals(
                container,
                containerFactory ->
                    containerFactory.addAdapter(TopicRoutingProvider.INSTANCE) ));

        // Built by hand because it takes the container itself as its first argument; its other two
        // arguments are looked up now, after the session globals have been set from this
        // container.
        SessionFactoryImpl sessionFactory = new SessionFactoryImpl(
                container,
                container.getComponent(SessionContainerFactory.class),
                container.getComponent(Credentials.Factory.class));
        // Registered as an instance, so components that ask for the session factory receive this
        // exact object.
        container.addComponent(sessionFactory);


        // The same instance registered through the InstanceAdapter near the start of this method.
        final LicenceQuery licence = container.getComponent(LicenceQuery.class);
        UsageType usageType = licence.getUsageType();
        // A usage collector licence swaps both the system authentication store and the security
        // store for usage-specific ones; the authentication store is registered under the key
        // usage-authentication-store with the password schemes and the licence's usage
        // configuration fixed as arguments. Every other usage type gets the standard stores.
        if (usageType == UsageType.USAGE_COLLECTOR) {
            // register custom impl of authentications store
            container.addComponent("usage-authentication-store",
                    UsageSystemAuthenticationStore.class,
                    new ComponentParameter(PasswordSchemesImpl.class),
                    new ConstantParameter(licence.getUsageConfiguration()));

            // register custom impl of security store
            container.addComponent(UsageSecurityStore.class);
        }
        else {
            // Register the normal stores
            container.addComponent(SystemAuthenticationStoreImpl.class);
            container.addComponent(SecurityStoreImpl.class);
        }

        // When the licence names a verifier class, it must load from a jar signed by the trusted
        // certificate and have a no-argument constructor that can be invoked reflectively.
        String verifierClass = licence.getExternalVerifierClass();
        if (!verifierClass.isEmpty()) {
            try {
                Class<?> verifier = loadAndVerifyClass(verifierClass);
                ExternalLicenceVerifier verifierService =
                    (ExternalLicenceVerifier) verifier.getDeclaredConstructor().newInstance();

                // The verifier is registered as an instance under its interface, with
                // ExternalLicenceVerifierAdapter added alongside it for the container to build.
                container.addComponent(ExternalLicenceVerifier.class, verifierService);
                container.addComponent(ExternalLicenceVerifierAdapter.class);
            }
            catch (InvocationTargetException
                    | InstantiationException
                    | IllegalAccessException
                    | NoSuchMethodException
                    | ClassNotFoundException e) {

                // Each reflection failure becomes a DiffusionLicenceException, which start trims
                // and rethrows; a DiffusionLicenceException thrown by loadAndVerifyClass itself is
                // not caught here and passes straight through.
                throw new DiffusionLicenceException("Failed to load licence verifier: " + verifierClass, e);
            }
        }

        // Persistence is either enabled or disabled
        final PersistenceConfig persistenceConfig = serverConfig.getPersistence();
        // Enabled persistence requires the TOPIC_PERSISTENCE feature, and the check throws before
        // any persistence component is registered; only the disabled branch registers
        // TopicRemovalManagerStarter.
        if (persistenceConfig.isEnabled()) {
            // If file storage is enabled, then set up the file logger,
            // persistence manager and file store
            checkIsLicensed(licence, TOPIC_PERSISTENCE);
            LOG.info("DIFFUSION_PERSISTENCE_ENABLED");
            container.addComponent(FileLoggerImpl.class)
                .addComponent(FilePersistenceManagerImpl.class)
                .addComponent(PersistenceFileStoreImpl.class);
        }
        else {
            // If file storage is not enabled then create a dummy file
            // logger. None of the other persistence components are
            // configured.
            container.addComponent(NullFileLogger.class);

            // Add starting topic removal manager
            container.addComponent(TopicRemovalManagerStarter.class);
        }

        // Must follow the registration of DirectoriesImpl in the chain above, because
        // configureJournal looks up Directories immediately.
        configureJournal(serverConfig.getJournal());

        // If the licence is for a usage collector, a Usage Collector Manager is created,
        // otherwise a null manager is registered.
        configureUsageCollector(licence);

        // A usage collector never runs with replication
        if (usageType == UsageType.USAGE_COLLECTOR) {
            // Collector mode takes the standalone bindings whatever the replication configuration
            // says.
            configureNoReplication();
        } else {
            // Both outcomes of configureReplication register a RemoteServerPrimaryLinkManager
            // implementation, the replication one in configureCommonReplication and the standalone
            // one in configureNoReplication, which the lookup below depends on.
            configureReplication(replicationConfig, licence);
        }

        // wire up the remote server manager and primary link manager
        RemoteServerPrimaryLinkManager remoteServerPrimaryLinkManager =
                container.getComponent(RemoteServerPrimaryLinkManager.class);
        // The primary link manager is given by setter rather than constructor; both objects are
        // built by these lookups during configuration, before the container starts.
        RemoteServerManagerImpl remoteServerManager = container.getComponent(RemoteServerManagerImpl.class);
        remoteServerManager.setPrimaryLinkManager(remoteServerPrimaryLinkManager);

        // Registered after the replication choice, so the container already holds the chosen
        // implementations when any REST component is built.
        RestServiceController.configureRestServices(container);

        // If the licence is for a usage provider, a Usage Provider Manager and
        // the link to the collector are created.
        configureUsageProvider(licence);

        // configureUsageProvider has run as the last step; the returned container is this
        // controller's field, fully populated but not yet started.
        return container;
    }

    private void configureReplication(final ReplicationConfig replicationConfig, final LicenceQuery licence) {
        // Each of the three replication switches is read once and selects its own group of
        // bindings below.
        final boolean sessionReplication = replicationConfig.getSessionReplication().isEnabled();
        final TopicReplicationConfig topicReplicationConfig = replicationConfig.getTopicReplication();
        final boolean topicReplication = topicReplicationConfig.isEnabled();
        final boolean configurationReplicationEnabled = replicationConfig.getConfigurationReplication().isEnabled();

        // Cluster replication startup is only enabled if
        // Hazelcast is the provider and replication for something is enabled
        boolean replicationEnabled = "HAZELCAST".equals(replicationConfig.getProvider())
                                  && (sessionReplication || topicReplication || configurationReplicationEnabled);

        // Example: provider HAZELCAST with only session replication on enables clustering with
        // session bindings and the configuration-only topic branch; the same flags with any other
        // provider string, or HAZELCAST with all three flags off, fall to configureNoReplication.
        if (replicationEnabled) {
            LOG.info("DIFFUSION_REPLICATION_ENABLED");

            // Kubernetes support needs its own licence feature, checked before its configurator is
            // registered.
            if (replicationConfig.isKubernetesEnabled()) {
                checkIsLicensed(licence, KUBERNETES);
                container.addComponent(HazelcastKubernetesConfigurator.class);
            }

            // Common components
            configureCommonReplication();

            // Selects bindings for the case where session replication is on or off.
            if (sessionReplication) {
                // Each licence check logs and throws DiffusionLicenceException, ending
                // configuration before the feature's components are registered.
                checkIsLicensed(licence, SESSION_REPLICATION);

                LOG.info("DIFFUSION_SESSION_REPLICATION_ENABLED");
                configureSessionReplication();
            }
            else {
                // With clustering on, sessions still get the disabled strategy unless session
                // replication itself is enabled.
                configureNoSessionReplication();
            }

            // Selects bindings for the case where topic replication is on or off.
            if (topicReplication) {
                checkIsLicensed(licence, TOPIC_REPLICATION);

                Set<String> excludedPaths = topicReplicationConfig.getExcludedPaths();
                Set<String> includedPaths = topicReplicationConfig.getIncludedPaths();
                // Included paths take precedence over excluded paths in the log message.
                if (!includedPaths.isEmpty()) {
                    // Example: included paths {a} with excluded paths {b} logs only the inclusive
                    // message.
                    LOG.info("DIFFUSION_TOPIC_REPLICATION_ENABLED_INCLUSIVE", includedPaths);
                }
                else if (!excludedPaths.isEmpty()) {
                    LOG.info("DIFFUSION_TOPIC_REPLICATION_ENABLED_EXCLUSIVE", excludedPaths);
                }
                else {
                    LOG.info("DIFFUSION_TOPIC_REPLICATION_ENABLED_ALL");
                }

                // Must run after configureCommonReplication, since it looks up partition owners,
                // topic partitioning and the peer connection manager registered there.
                configureTopicReplication();
            }
            else {
                // Configuration-only branch: the connector start condition is
                // CONFIGURATION_REPLICATION, basic partition recovery, readiness and routing
                // components are bound, and topics use the standalone components from
                // configureNoTopicReplication.
                container.addComponent(CONFIGURATION_REPLICATION);
                container.addComponent(BasicClusterPeerConnectionCommandServices.class);
                container.addComponent(BasicRecoverPartition.class);
                container.addComponent(BasicRecoveryLogger.class);
                container.addComponent(Partition0Ready.class);
                container.addComponent(ReplicationClusterServiceRouter.class);
                configureNoTopicReplication();
            }

            // Wire the routing registry to the cluster.
            ClusterHandlerRoutingRegistryImpl routingRegistry = container.getComponent(ClusterHandlerRoutingRegistryImpl.class);
            // Setter wiring gives the registry the cluster instance and this node's member; both
            // lookups build their components during configuration.
            routingRegistry.setHazelcastInstance(container.getComponent(HazelcastInstance.class));
            routingRegistry.setLocalClusterMember(container.getComponent(ClusterMember.class));

            // Pass the ClusterPeerConnectionManager to the components that need it.
            ClusterPeerConnectionManager clusterPeerConnectionManager =
                container.getComponent(ClusterPeerConnectionManager.class);

            // getComponents builds every registered component implementing
            // NeedsClusterPeerConnectionManager, and each receives the same manager by setter,
            // which avoids a constructor dependency on it.
            for (NeedsClusterPeerConnectionManager component :
                container.getComponents(NeedsClusterPeerConnectionManager.class)) {
                component.setClusterPeerConnectionManager(clusterPeerConnectionManager);
            }
        }
        else {
            // Binding for all when "no" replication
            configureNoReplication();
        }
    }

    private void configureCommonReplication() {
        // The adapter supplies HazelcastInstance to any component that asks for one; these
        // registrations are made whenever clustering is enabled, whichever of session, topic or
        // configuration replication is on.
        container.addAdapter(new HazelcastInstanceProvider());
        container.addComponent(ControlClientClusteringStrategiesImpl.class);
        container.addComponent(ClusterGlobalSessionLocksImpl.class);
        container.addComponent(ClusterHandlerListener.class);
        container.addComponent(ClusterHandlerRoutingRegistryImpl.class);
        container.addComponent(ClusterLicenceChecksImpl.class);
        container.addComponent(ClusterLicensePoolServiceImpl.class);
        container.addComponent(ClusterJmxServicesImpl.class);
        container.addComponent(ClusterMQTTSessionTakeOver.class);
        container.addComponent(ClusterMetricsServicesImpl.class);
        container.addComponent(ClusteringMessagingServices.class);
        container.addComponent(ClusterPeerConnectionManagerImpl.class);
        container.addComponent(ClusterPeerSessionLifecycleFactoryImpl.class);
        container.addComponent(ClusterPeerSessionManagerImpl.class);
        container.addComponent(ClusterPrometheusMetricsServices.class);
        container.addComponent(ClusterSessionToServerMappingImpl.class);
        container.addComponent(CompactionFailureHandlerImpl.class);
        container.addComponent(CredentialsMapConfigurator.class);
        container.addComponent(DelegatingMigrationListener.class);
        container.addComponent(DiffusionQuorumListener.class);
        container.addComponent(DiffusionQuorumStartupCheck.class);
        container.addComponent(DisconnectedServiceLocator.class);
        container.addComponent(ForwardingCommandService.class);
        container.addComponent(GlobalHandlerMapConfigurator.class);
        container.addComponent(HazelcastClusterMember.class);
        container.addComponent(HazelcastClusterPeerCredentialsManager.class);
        container.addComponent(HazelcastClusterRouting.class);
        container.addComponent(HzClusterService.class);
        container.addComponent(MigrationListenerConfigurator.class);
        container.addComponent(OutboundClusterPeerServerConfiguration.class);
        container.addComponent(OutboundClusterPeerSessionFactoryImpl.class);
        container.addComponent(OutboundReplicationStreamsImpl.class);
        container.addComponent(OversizeForQuorumListener.class);
        container.addComponent(Partition0ServiceRouterImpl.class);
        container.addComponent(PartitionClaimerImpl.class);
        container.addComponent(PartitionEventService.class);
        container.addComponent(PartitionKeys.class);
        container.addComponent(PartitionLogOperationsImpl.class);
        container.addComponent(PartitionMigrationWatcher.class);
        container.addComponent(PartitionOwnersImpl.class);
        container.addComponent(PathHandlerMapConfigurator.class);
        container.addComponent(QuorumConfigurator.class);
        container.addComponent(RemoteEphemeralPortsImpl.class);
        container.addComponent(RemoteServerClusteringImpl.class);
        container.addComponent(RemoveSerialisedObjectService.class);
        container.addComponent(ReplicationBranchMappingTableServicesImpl.class);
        container.addComponent(ReplicationClientAuthenticatorFactory.class);
        container.addComponent(ReplicationClientServicesImpl.class);
        container.addComponent(ReplicationGatewayServicesImpl.class);
        container.addComponent(ReplicationMissingTopicNotifierFactory.class);
        container.addComponent(ReplicationRemoteServerPrimaryLinkManagerImpl.class);
        container.addComponent(ReplicationRemoteServerServicesImpl.class);
        container.addComponent(ReplicationSecurityServicesImpl.class);
        container.addComponent(ReplicationSessionEventServicesImpl.class);
        container.addComponent(ReplicationSessionMetricCollectorServicesImpl.class);
        container.addComponent(ReplicationStreamBroadcasterImpl.class);
        container.addComponent(ReplicationStreamRoutingImpl.class);
        container.addComponent(ReplicationTopicMetricCollectorServicesImpl.class);
        container.addComponent(ReplicationTopicViewServicesImpl.class);
        container.addComponent(RoutingDispatcher.class);
        container.addComponent(SendSerialisedObjectService.class);
        container.addComponent(SerialisedObjectRestorerImpl.class);
        container.addComponent(SerialiserConfigurator.class);
        container.addComponent(SessionsToServerMapConfigurator.class);
        container.addComponent(TopicPartitioningImpl.class);
        container.addComponent(ReplicationMetricAlertServicesImpl.class);

        // Add lazy suppliers that break dependency cycles between components.
        final LazySupplier<PartitionClaimer> partitionClaimer = new LazySupplier<>(PartitionClaimer.class);
        // The supplier is a lambda over the lazy lookup, so components can take
        // PartitionClaimerSupplier in their constructors and ask for the claimer only when they
        // first use it, after the container has built it.
        final PartitionClaimerSupplier partitionClaimerSupplier =
                () -> partitionClaimer.get();
        // Registered as an instance under the supplier interface, so the container injects this
        // lambda rather than constructing anything.
        container.addComponent(PartitionClaimerSupplier.class, partitionClaimerSupplier);

        // Same pattern for the routing dispatcher, exposed through
        // DispatchToPartitionOwnerSupplier.
        final LazySupplier<RoutingDispatcher> routingDispatcher = new LazySupplier<>(RoutingDispatcher.class);
        final DispatchToPartitionOwnerSupplier dispatchToPartitionOwnerSupplier =
                () -> routingDispatcher.get();
        container.addComponent(DispatchToPartitionOwnerSupplier.class, dispatchToPartitionOwnerSupplier);

        // Typed to the implementation class, so the first get resolves
        // ClusterPeerConnectionManagerImpl itself rather than its interface.
        final LazySupplier<ClusterPeerConnectionManagerImpl>
                clusterPeerConnectionManager = new LazySupplier<>(ClusterPeerConnectionManagerImpl.class);
        final ClusterPeerConnectionManagerSupplier clusterPeerConnectionManagerSupplier = () ->
            clusterPeerConnectionManager.get();
        container.addComponent(ClusterPeerConnectionManagerSupplier.class, clusterPeerConnectionManagerSupplier);
    }

    private void configureSessionReplication() {
        // Session replication is "on", so configure sessions to be replicated between
        // nodes in the cluster
        container.addComponent(EnabledSessionReplicationStrategy.class);
        // Reached only when clustering and session replication are both enabled and the feature is
        // licensed.
        container.addComponent(SessionsMapConfigurator.class);
    }

    private void configureTopicReplication() {
        // TOPIC_REPLICATTION is registered as an instance, the connector start condition for full
        // topic replication.
        container.addComponent(TOPIC_REPLICATTION);
        container.addComponent(AllPartitionsReady.class);
        container.addComponent(ClusterTopicRemovalChecksImpl.class);
        container.addComponent(ClusterTopicSpecifications.class);
        container.addComponent(ForwardedMQTTPublishService.class);
        container.addComponent(ReplicationConditionalUpdater.class);
        container.addComponent(ReplicationMQTTTopicUpdateRouterImpl.class);
        container.addComponent(ReplicationTopicManagerImpl.class);
        container.addComponent(ReplicationTopicRemovalManagerImpl.class);
        container.addComponent(ReplicationTopicRemovalServices.class);
        container.addComponent(TopicReplicationClusterPeerConnectionCommandServices.class);
        container.addComponent(TopicReplicationClusterServiceRouter.class);
        container.addComponent(TopicRecoveryLogger.class);
        container.addComponent(TopicReplicationMapConfigurator.class);
        container.addComponent(TopicReplicationRecoverPartition.class);
        container.addComponent(EnabledReplicationPaths.class);

        // Wire the removal checks and services into the replication topic removal manager.
        final ClusterTopicRemovalChecksImpl removalChecks = new ClusterTopicRemovalChecksImpl(
                container.getComponent(PartitionOwners.class),
                container.getComponent(TopicPartitioning.class),
                container.getComponent(ClusterPeerConnectionManager.class));

        // The manager receives a separately constructed ClusterTopicRemovalChecksImpl, built from
        // partition owners, topic partitioning and the peer connection manager, plus the removal
        // services, all by setter; these lookups build their components during configuration.
        final ReplicationTopicRemovalManagerImpl removalManager =
                container.getComponent(ReplicationTopicRemovalManagerImpl.class);
        removalManager.setTopicRemovalChecks(removalChecks);

        final ReplicationTopicRemovalServices topicRemovalServices =
                container.getComponent(ReplicationTopicRemovalServices.class);
        removalManager.setTopicRemovalServices(topicRemovalServices);

        final RoutingDispatcher dispatcher = container.getComponent(RoutingDispatcher.class);
        // The same dispatcher instance is passed for both of initialise's parameters.
        topicRemovalServices.initialise(dispatcher, dispatcher);
    }

    private void configureNoReplication() {
        // NO_REPLICATION is registered as the connector start condition for a standalone server,
        // followed by the standalone service bindings.
        container.addComponent(NO_REPLICATION);
        container.addComponent(BranchMappingTableServicesImpl.class);
        container.addComponent(ConnectionLicenseChecksImpl.class);
        container.addComponent(ClientAuthenticatorFactoryImpl.class);
        container.addComponent(ClientServicesImpl.class);
        container.addComponent(DisabledClusterPeerSessionManager.class);
        container.addComponent(GatewayServicesImpl.class);
        container.addComponent(JmxServicesImpl.class);
        container.addComponent(LocalMQTTSessionTakeOver.class);
        container.addComponent(LocalServiceRouter.class);
        container.addComponent(MessagingServicesImpl.class);
        container.addComponent(MetricAlertServicesImpl.class);
        container.addComponent(MetricsServicesImpl.class);
        container.addComponent(MissingTopicNotifierFactoryImpl.class);
        container.addComponent(NullClientControlClusteringStrategies.class);
        container.addComponent(NullClusterHandlerRoutingRegistry.class);
        container.addComponent(FileRecoveryLogger.class);
        container.addComponent(PrometheusMetricsServicesImpl.class);
        container.addComponent(RemoteServerPrimaryLinkManagerImpl.class);
        container.addComponent(RemoteServerServicesImpl.class);
        container.addComponent(SecurityServicesImpl.class);
        container.addComponent(SessionMetricCollectorMatcherImpl.class);
        container.addComponent(SessionEventServicesImpl.class);
        container.addComponent(StandaloneGlobalSessionLocks.class);
        container.addComponent(TopicMetricCollectorMatcherImpl.class);
        container.addComponent(TopicViewServicesImpl.class);
        // Both helpers run as well, so a standalone server also gets the disabled session strategy
        // and the standalone topic components.
        configureNoSessionReplication();
        configureNoTopicReplication();
    }



    /**
     * Shared by configureReplication and configureNoReplication in a way that registers the
     * disabled strategy exactly once on each configuration path.
     */
    private void configureNoSessionReplication() {
        // Session replication is "off"
        container.addComponent(DisabledSessionReplicationStrategy.class);
    }

    /**
     * Called from configureNoReplication and from the configuration-only replication branch; in
     * both cases the standalone topic manager and removal components are bound.
     */
    private void configureNoTopicReplication() {
        // Topic replication is "off", so use the local topic management components
        container.addComponent(ConditionalUpdaterImpl.class);
        container.addComponent(DisabledReplicationPaths.class);
        container.addComponent(MQTTTopicUpdateRouterImpl.class);
        container.addComponent(TopicManagerImpl.class);
        container.addComponent(TopicRemovalManagerImpl.class);
        container.addComponent(TopicRemovalServicesImpl.class);
        // Looking both up builds them during configuration; the removal manager gets its removal
        // services by setter.
        container.getComponent(TopicRemovalManagerImpl.class)
                        .setTopicRemovalServices(container.getComponent(TopicRemovalServicesImpl.class));
    }

    private void configureUsageCollector(LicenceQuery licence) {
        // Only a collector licence gets a real manager and consumer; every other usage type
        // registers NullUsageCollectorManagerImpl instead.
        if (licence.getUsageType() == UsageType.USAGE_COLLECTOR) {
            UsageCollectorConfig usageCollectorConfig =
                    new UsageCollectorConfig(licence.getUsageConfiguration());
            // Use the configured collector consumer if there is one, falling back to
            // UsageCollectorFileSystemImpl if it cannot be loaded. Collector and provider
            // consumers may not both be set.
            String consumerToCreate = getSystemProperty("diffusion.usage.collector.consumer");
            // Example: with only the collector property naming a loadable class, that class is
            // bound as UsageConsumer together with UsageCollectorSnapshotConsumer; with neither
            // property set, UsageCollectorFileSystemImpl is used.
            if (consumerToCreate != null) {
                if (getSystemProperty("diffusion.usage.provider.consumer") != null) {
                    LOG.error("{} and {} are both set." +
                            " Collector and Provider consumers cannot be used together.",
                            "diffusion.usage.collector.consumer"
                            , "diffusion.usage.provider.consumer");
                    // Setting both consumer properties is treated as a configuration error that
                    // stops start-up rather than picking one of them.
                    throw new IllegalStateException("Collector and Provider consumers cannot be used together");
                }
                try {
                    // Class.forName only loads and initialises the class; the catch, which takes
                    // any Throwable, covers those failures, while the consumer itself is
                    // constructed later when the container first builds UsageConsumer.
                    Class<?> consumer = Class.forName(consumerToCreate);
                    container.addComponent(UsageConsumer.class, consumer);
                    container.addComponent(UsageCollectorSnapshotConsumer.class);
                }
                catch (Throwable ex) {
                    LOG.error("Unable to instantiate Usage Collector Consumer {}." +
                            " Falling back to UsageCollectorFileSystemImpl", consumerToCreate, ex);
                    // The fallback registers the file system store in place of both consumer
                    // components.
                    container.addComponent(UsageCollectorFileSystemImpl.class);
                }
            }
            else {
                container.addComponent(UsageCollectorFileSystemImpl.class);
            }
            // The adapter builds the collector manager from the licence's usage configuration;
            // UsageManagerStarter receives that manager, looked up and so built at once, as a
            // ready instance.
            container.addAdapter(new UsageCollectorManagerProviderAdapter(usageCollectorConfig));
            container.addComponent(new UsageManagerStarter(container.getComponent(UsageCollectorManager.class)));
        }
        else {
            container.addComponent(NullUsageCollectorManagerImpl.class);
        }
    }

    private void configureUsageProvider(LicenceQuery licence) {
        // Provider mode is independent of the collector path and runs after replication and REST
        // registration; other usage types register nothing here.
        if (licence.getUsageType() == UsageType.USAGE_PROVIDER) {
            LOG.info("USAGE_PROVIDER_STARTUP");
            UsageProviderConfig usageProviderConfig = new UsageProviderConfig(licence.getUsageConfiguration());
            // The link to the collector and the provider manager are each built by an adapter from
            // the same UsageProviderConfig, and each has a starter component registered with it.
            container.addAdapter(new UsageProviderLinkProviderAdapter(usageProviderConfig));
            container.addComponent(UsageProviderLinkStarter.class);

            container.addAdapter(new UsageProviderManagerProviderAdapter(usageProviderConfig));
            container.addComponent(new UsageManagerStarter(container.getComponent(UsageProviderManager.class)));
        }
    }

    private void configureJournal(JournalConfig config) {
        // The journaling status repository provider needs Directories, which is looked up and so
        // built now; the action registry provider takes no arguments.
        container.addAdapter(new ActionJournalingStatusRepositoryProvider(
            config,
            container.getComponent(Directories.class)));
        container.addAdapter(new JournableActionRegistryProvider());

        // With the boolean test property set, both class names come from further system properties
        // and loadClass fails start-up with a RuntimeException if either is missing or cannot be
        // loaded; otherwise the journaler comes from ActionJournalerProvider and the command
        // service factory is a fixed instance.
        if (getBooleanSystemProperty("diffusion.test.commandservice.hook.enabled")) {
            // Test hooks replace the action journaler and the command service factory
            container.addComponent(loadClass("diffusion.test.commandservice.actionjournaler.hook.classname"));
            container.addComponent(loadClass("diffusion.test.commandservice.actioncommandfactory.hook.classname"));
        }
        else {
            container.addAdapter(new ActionJournalerProvider(config));
            container.addComponent(new ActionJournalerAwareCommandServiceFactoryImpl());
        }
    }

    private static Class<?> loadClass(final String systemPropertyName) {
        final String className = getSystemProperty(systemPropertyName);
        // Null and empty values are treated alike and fail before Class.forName is tried.
        if (isNullOrEmpty(className)) {
            throw new RuntimeException("System property: '" + systemPropertyName + "' has no value specified");
        }
        try {
            // Class.forName with one argument loads through the defining loader of this class, not
            // the application class loader built earlier.
            return Class.forName(className);
        }
        catch (final ClassNotFoundException e) {
            throw new RuntimeException(
                "Could not load class: " + className + " specified by system property: '" + systemPropertyName + "'",
                e);
        }
    }

    private static Class<?> loadAndVerifyClass(String className) throws ClassNotFoundException {
        // Verification takes four steps: the class must have a code source, that source must carry
        // signer certificates, the trusted certificate is read as X.509 from the system resource
        // public-cert.pem, and one signer certificate must equal it.
        Class<?> clazz = Class.forName(className);

        CodeSource cs = clazz.getProtectionDomain().getCodeSource();
        // A class without a code source, such as one defined by the bootstrap loader, cannot be
        // checked and is refused.
        if (cs == null) {
            throw new DiffusionLicenceException("Class " + className + " could not be verified.");
        }

        Certificate[] certs = cs.getCertificates();
        // An unsigned jar gives null or no certificates, and both cases are refused.
        if (certs == null || certs.length == 0) {
            throw new DiffusionLicenceException("Class " + className + " could not be verified. JAR is not signed");
        }
        X509Certificate trustedCert;
        // The trusted certificate is read again on every call, and try-with-resources closes the
        // stream.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("public-cert.pem")) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            trustedCert = (X509Certificate) cf.generateCertificate(in);
        }
        catch (CertificateException | IOException e) {
            // Failure to read or parse the trusted certificate is a RuntimeException rather than a
            // licence exception, so start passes it on without trimming its trace.
            throw new RuntimeException("Failed to load trusted certificate while verifying " + className, e);
        }

        boolean verified = false;
        // Certificate equality compares encoded forms; for example a jar signed with certificates
        // A and B passes when B equals the trusted certificate, and the loop stops at the first
        // match.
        for (Certificate cert : certs) {
            if (cert.equals(trustedCert)) {
                verified = true;
                break;
            }
        }

        if (!verified) {
            throw new DiffusionLicenceException("Class " + className + " was not signed by a trusted certificate");
        }

        return clazz;
    }

    private void checkIsLicensed(final LicenceQuery licence, final ProductFeature feature) {
        // The translated message is logged before it is thrown, so the refusal appears in the log
        // even if a caller later handles the exception.
        if (!licence.isLicensed(feature)) {
            final Translation translation = I18nUtils.formatMessage("LICENCE_NOT_LICENSED_FOR_FEATURE", feature);
            LOG.error(translation);
            throw new DiffusionLicenceException(translation.getText());
        }
    }

    /**
     * start the container, which starts all the components therein.
     *
     * @throws CheckedDiffusionException if it cannot start
     */
    void startContainer() throws CheckedDiffusionException {
        // Applies the same PicoException unwrapping as configureContainer, this time to failures
        // raised while starting components.
        try {
            startContainerInternal();
        }
        catch (final PicoException e) {
            unwrapPicoException(e);
            throw e;
        }
    }

    private void startContainerInternal() throws CheckedDiffusionException {
        // Looked up now but used only after container.start succeeds, to lock the configuration
        // against further changes.
        final ServerConfigImpl serverConfig = container.getComponent(ServerConfigImpl.class);

        final ManagementService management = container.getComponent(ManagementService.class);
        // LogStatistics MBeans are registered with the management service before any component
        // starts; the authorisation injected next is process-wide, so later permission checks,
        // including those in shutdown and stopController, use it.
        container.getComponent(LogStatistics.class).registerMBeans(management);

        // Set the process-wide authorisation used to check permission
        // annotated methods.
        AccessControl.injectAuthorisation(container.getComponent(Authorisation.class));

        // Cast to the implementation to reach its setter; the topic, topic view and remote topic
        // view services are built by these lookups before start.
        final TopicViewEvaluationImpl topicViewEvaluation =
                (TopicViewEvaluationImpl) container.getComponent(TopicViewEvaluation.class);
        topicViewEvaluation.setServices(
                container.getComponent(TopicServices.class),
                container.getComponent(TopicViewServices.class),
                container.getComponent(RemoteTopicViewManagement.class));

        final ApplyDelayedOperations delayedOperations =
                container.getComponent(ApplyDelayedOperations.class);
        // DelayedTopicServices is supplied by setter and resolves to whichever topic bindings
        // configuration chose.
        delayedOperations.setDelayedTopicServices(container.getComponent(DelayedTopicServices.class));

        // start the container, which starts all its components.
        try {
            // Starts every component in the container that takes part in its lifecycle.
            container.start();
        }
        catch (final IllegalStateException e) {
            // A shutdown during start up makes the start fail.
            if (!stateIs(STARTING)) {
                // A shutdown on another thread between STARTING and here has moved the state on,
                // so the failure is reported as an interrupted start; start propagates it and
                // never reaches STARTED.
                throw new FatalStartException("Start up interrupted");
            }
            throw e; // rethrow the original exception.
        }

        // Lock the configuration now that the server has started
        serverConfig.setLocked(true);
    }

    /**
     * Runs on the caller's thread with the caller's principal; the permission check comes before
     * the state change, so an unauthorised call leaves the state untouched.
     */
    @Override
    @GlobalPermissions(CONTROL_SERVER)
    public void shutdown(final String reason, final String adminName) {
        // Shutting down requires server control permission
        AccessControl.check(ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER));

        // Only try to stop the server if we aren't already done so
        if (!changeState(EmbeddedDiffusion.State.STOPPING)) {
            // Returns quietly when already STOPPING or STOPPED; a call before start is allowed and
            // moves INITIAL straight to STOPPING.
            return;
        }

        if (LOG.isWarnEnabled()) {
            LOG.warn(
                "DIFFUSION_STOPPING",
                reason == null ? "unspecified" : reason,
                adminName == null ? "anonymous" : adminName);
        }

        // Stop and dispose of all the contained components without an
        // authenticated principal.
        try (CurrentPrincipal.RestoreAuthentication ra = withNoAuthenticatedPrincipal()) {
            // stop is called only on a started container, so it is skipped when shutdown comes
            // before start or interrupts it; dispose runs in every case.
            if (container.getLifecycleState().isStarted()) {
                container.stop();
            }
            container.dispose();
        }

        // Disable anything that may be using the client API
        SessionGlobals.set(new DisableClientAPI());

        LOG.info("DIFFUSION_STOPPED");

        // STOPPED is set only after the container is disposed and the client API disabled, so
        // isStopped returning true implies both are done.
        changeState(State.STOPPED);
        // Exit is requested last, after listeners have heard STOPPED.
        exitManager.exitIfStandalone(ExitStatus.CLEAN_SHUTDOWN);
    }

    /**
     * A Supplier wrapper which will retrieve the Pico component instance of the specified class when the instance
     * is first retrieved from the supplier. Once retrieved the supplier will store the instance being returned
     * from the Pico container (when the get method is first called) and return this instance on subsequent calls
     * to the get method, with no calls to the container.
     *
     * @param <T> the type of the component to return.
     */
    @ThreadSafe
    private final class LazySupplier<T> implements Supplier<T> {
        /**
         * Starts as a lookup lambda and is replaced after the first call by a lambda returning the
         * cached result; volatile makes the replacement visible to threads calling get without
         * taking the lock.
         */
        @GuardedBy("this")
        private volatile Supplier<T> delegate;

        LazySupplier(final Class<T> suppliedClass) {
            // Example: two threads call get together and both run the lookup lambda; the
            // synchronized block admits them one at a time, and the caching container gives both
            // the same component.
            delegate =
                    () -> {
                        T result;
                        synchronized (LazySupplier.this) {
                            // Uses the enclosing controller's container field, which requires this
                            // class to be an inner class rather than a static one.
                            result = container.getComponent(suppliedClass);
                            delegate = () -> result;
                        }
                        return result;
                    };
        }

        @Override
        public T get() {
            // After the first call this is a volatile read and a lambda call, with no container
            // access.
            return delegate.get();
        }
    }
}

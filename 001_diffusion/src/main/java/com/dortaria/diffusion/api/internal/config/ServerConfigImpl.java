package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;

import java.nio.file.Path;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * The server's configuration, with defaults for all but what the configuration properties set.
 * It is locked once the server has started.
 */
@ThreadSafe
public final class ServerConfigImpl implements ServerConfig {

    private volatile String serverName = "default";
    private volatile boolean locked;
    private volatile PersistenceConfig persistence = new PersistenceConfig(false);
    private final JournalConfig journal = new JournalConfig();
    private final ReplicationConfigImpl replication = new ReplicationConfigImpl();
    private final GeoIpConfigImpl geoIp = new GeoIpConfigImpl();
    private final HooksConfigImpl hooks = new HooksConfigImpl();
    private final LoggingConfigImpl logging = new LoggingConfigImpl();
    private final ManagementConfigImpl management = new ManagementConfigImpl();
    private final QueuesConfigImpl queues = new QueuesConfigImpl();
    private final SecurityConfigImpl security = new SecurityConfigImpl();
    private final StatisticsConfigImpl statistics = new StatisticsConfigImpl();
    private final ThreadsConfigImpl threads = new ThreadsConfigImpl();
    private final TimeoutsConfigImpl timeouts = new TimeoutsConfigImpl();
    private final SelectorThreadPoolsConfigImpl selectorThreadPools = new SelectorThreadPoolsConfigImpl();
    private final ConsoleMonitoredLogConfigImpl consoleMonitoredLog = new ConsoleMonitoredLogConfigImpl();

    /** @return the server's name */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName the server's name
     * @throws IllegalStateException if the configuration is locked
     */
    public void setServerName(String serverName) {
        if (locked) {
            throw new IllegalStateException("The server configuration is locked");
        }
        this.serverName = serverName;
    }

    /**
     * @param locked whether the configuration may no longer change
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Checks that the configuration can run under the licence.
     *
     * @param licence the licence
     * @throws ConfigException if the server has no name
     */
    public void validate(LicenceQuery licence) throws ConfigException {
        if (serverName == null || serverName.isBlank()) {
            throw new ConfigException("The server name is empty");
        }
    }

    /** @return the largest message size in bytes */
    public int getMaximumMessageSize() {
        return 32768;
    }

    /** @return the directories of the application's own libraries */
    public List<Path> getUserLibraries() {
        return List.of();
    }

    @Override
    public String getDefaultLogDirectory() {
        return "logs";
    }

    /** @return the persistence configuration */
    public PersistenceConfig getPersistence() {
        return persistence;
    }

    /**
     * @param persistence the persistence configuration
     * @throws IllegalStateException if the configuration is locked
     */
    public void setPersistence(PersistenceConfig persistence) {
        if (locked) {
            throw new IllegalStateException("The server configuration is locked");
        }
        this.persistence = persistence;
    }

    /** @return the journal configuration */
    public JournalConfig getJournal() {
        return journal;
    }

    /** @return the replication configuration */
    public ReplicationConfigImpl getReplication() {
        return replication;
    }

    /** @return the GeoIP configuration */
    public GeoIpConfigImpl getGeoIp() {
        return geoIp;
    }

    /** @return the hooks configuration */
    public HooksConfigImpl getHooks() {
        return hooks;
    }

    /** @return the logging configuration */
    public LoggingConfigImpl getLogging() {
        return logging;
    }

    /** @return the management configuration */
    public ManagementConfigImpl getManagement() {
        return management;
    }

    /** @return the queues configuration */
    public QueuesConfigImpl getQueues() {
        return queues;
    }

    /** @return the security configuration */
    public SecurityConfigImpl getSecurity() {
        return security;
    }

    /** @return the statistics configuration */
    public StatisticsConfigImpl getStatistics() {
        return statistics;
    }

    /** @return the thread pools configuration */
    public ThreadsConfigImpl getThreads() {
        return threads;
    }

    /** @return the time-outs configuration */
    public TimeoutsConfigImpl getTimeouts() {
        return timeouts;
    }

    /** @return the selector thread pools configuration */
    public SelectorThreadPoolsConfigImpl getSelectorThreadPools() {
        return selectorThreadPools;
    }

    /** @return the configuration of the log the console monitors */
    public ConsoleMonitoredLogConfigImpl getConsoleMonitoredLog() {
        return consoleMonitoredLog;
    }
}

package com.dortaria.diffusion.service;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import io.prometheus.client.CollectorRegistry;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Checks the metric alerts on the background pool every {@code diffusion.metric.alert.period.millis}
 * milliseconds (1000 by default). While an alert's comparison holds for its metric in the collector
 * registry, the server sets a string topic with the {@code _ALERT} property at the alert's path to
 * a description of the alert and the metric's value.
 */
@ThreadSafe
public final class MetricAlertChecker implements Startable {
    private static final I18nLogger LOG = I18nLogger.getLogger(MetricAlertChecker.class);
    private static final long PERIOD = Long.getLong("diffusion.metric.alert.period.millis", 1000L);
    private final MetricAlertManager theManager;
    private final CollectorRegistry theRegistry;
    private final TopicServices theTopics;
    private final ScheduledExecutorService theExecutor;
    private ScheduledFuture<?> theTask;

    /** Constructor. */
    public MetricAlertChecker(
        MetricAlertManager manager, CollectorRegistry registry, TopicServices topics, CommonThreadPools pools) {
        theManager = manager;
        theRegistry = registry;
        theTopics = topics;
        theExecutor = pools.getBackgroundThreadPool();
    }

    @Override
    public synchronized void start() {
        theTask = theExecutor.scheduleWithFixedDelay(this::check, PERIOD, PERIOD, MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (theTask != null) {
            theTask.cancel(false);
        }
    }

    private void check() {
        for (SetMetricAlertRequest alert : theManager.getAlerts()) {
            // A fault in one alert neither stops the others nor cancels the periodic task.
            try {
                check(alert);
            }
            catch (RuntimeException e) {
                LOG.warn("METRIC_ALERT_CHECK_FAILED", alert.getName(), e);
            }
        }
    }

    private void check(SetMetricAlertRequest alert) {
        // The parser let in only <metric> <comparison> <number> topic <path>.
        final String[] words = alert.getSpecification().trim().split("\\s+");
        final Double value = theRegistry.getSampleValue(words[0]);
        if (value != null && holds(value, words[1], Double.parseDouble(words[2]))) {
            try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withNoAuthenticatedPrincipal()) {
                theTopics.addTopicAsync(words[4], OperationType.APPLICATION,
                    theTopics.newInternalTopicSpecification(TopicType.STRING, Map.of("_ALERT", alert.getName())),
                    Unconstrained.get(), IBytes.toIBytes(CborDataType.STRING.toBytes(
                        "Alert " + alert.getName() + " (" + alert.getSpecification() + "): " + words[0] +
                            " is " + value)));
            }
        }
    }

    private static boolean holds(double value, String comparison, double number) {
        return switch (comparison) {
            case ">" -> value > number;
            case ">=" -> value >= number;
            case "<" -> value < number;
            case "<=" -> value <= number;
            case "=" -> value == number;
            default -> value != number;
        };
    }
}

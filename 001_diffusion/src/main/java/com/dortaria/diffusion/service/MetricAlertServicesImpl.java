/*
 * Sets, removes and lists metric alerts by keeping the in-memory manager and the file store in
 * step. Each change goes to the manager first and reaches the file store only when the manager's
 * contents changed. start and the setters are synchronized, so manager and store updates from
 * concurrent callers land in the same order. Listing reads a copy of the manager's alerts without
 * taking the lock.
 */
package com.dortaria.diffusion.service;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.metrics.alerts.ListMetricAlertsResult;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertRequest;
import com.dortaria.diffusion.metrics.alerts.SetMetricAlertResult;
import com.dortaria.diffusion.metrics.alerts.parser.MetricAlertParser;
import com.dortaria.diffusion.persistence.file.MetricAlertFileStoreImpl;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * Metric alerts of a standalone server: parsed, held by the {@link MetricAlertManager} and kept
 * in the file store, from which {@link #start} restores them.
 */
@ThreadSafe
public class MetricAlertServicesImpl implements MetricAlertServices, Startable {
    private final MetricAlertParser theParser;
    private final MetricAlertManager theManager;
    private final MetricAlertFileStoreImpl theFileStore;

    /** Constructor. */
    public MetricAlertServicesImpl(
        MetricAlertParser parser,
        MetricAlertManager manager,
        MetricAlertFileStoreImpl fileStore) {
        theParser = parser;
        theManager = manager;
        theFileStore = fileStore;
    }

    @Override
    public synchronized void start() {
        // Each stored alert is put into the manager only; nothing is written back to the store.
        theFileStore.restore(theManager::put);
    }

    @Override
    public void stop() {
        // Nothing to do.
    }

    @Override
    public CompletionStage<ListMetricAlertsResult> listMetricAlerts() {
        return completedFuture(new ListMetricAlertsResult(theManager.getAlerts()));
    }

    @Override
    public synchronized CompletionStage<SetMetricAlertResult> setMetricAlert(
        SessionDescription session, String name, String specification) {
        final SetMetricAlertRequest alert;
        try {
            alert = theParser.parse(name, specification);
        }
        catch (ParserException e) {
            // A specification that fails to parse leaves the manager and the store untouched and
            // reports the parser's errors.
            return completedFuture(new SetMetricAlertResult(e.getErrors()));
        }
        // The store is written when there was no alert of that name or the replaced alert differs,
        // so setting an identical alert twice writes it once.
        if (!alert.equals(theManager.put(alert))) {
            theFileStore.add(alert);
        }
        return completedFuture(new SetMetricAlertResult(List.of()));
    }

    @Override
    public synchronized CompletionStage<Void> removeMetricAlert(SessionDescription session, String name) {
        // An unknown name returns null here, so the store is not touched.
        if (theManager.remove(name) != null) {
            theFileStore.remove(name);
        }
        return completedFuture(null);
    }
}

/*
 * Sets a Prometheus gauge in the default registry and checks that a metric alert on it creates and
 * publishes its topic only once its comparison holds, and no longer updates it after removal. The
 * test waits with sleeps and polling between each gauge change and its assertion.
 */
package com.dortaria.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.service.MetricAlertServices;
import com.dortaria.diffusion.topics.TopicTree;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A metric alert publishes its topic while its comparison holds, and no more once removed. */
class MetricAlertCheckerTest extends StartedServer {
    /**
     * Registered in the default registry when the instance is made, so it must be unregistered
     * after each test or registering the same name again would fail.
     */
    private final Gauge gauge = Gauge.build("alert_test_level", "A level the test sets.").register();

    @AfterEach
    void unregister() {
        CollectorRegistry.defaultRegistry.unregister(gauge);
    }

    @Test
    void alertPublishesItsTopicUntilRemoved() throws Exception {
        final MetricAlertServices alerts = server.getComponent(MetricAlertServices.class);
        final TopicTree tree = server.getComponent(TopicTree.class);
        gauge.set(3);
        // Alert high fires when the level is above 5 and publishes to alerts/high; at 3 the topic
        // must still be absent after 2.5 s.
        alerts.setMetricAlert(null, "high", "alert_test_level > 5 topic alerts/high").toCompletableFuture().get();
        Thread.sleep(2500);
        assertEquals(null, tree.findTopic("alerts/high"));

        gauge.set(7);
        // For a gauge at 7 the message shows the value as the double 7.0.
        final String expected = "Alert high (alert_test_level > 5 topic alerts/high): alert_test_level is 7.0";
        assertEquals(expected, valueWithin(tree, 5000));
        assertEquals("high", ((UniversalTopic) tree.findTopic("alerts/high")).getTopicSpecification()
            .getProperties().get("_ALERT"));

        alerts.removeMetricAlert(null, "high").toCompletableFuture().get();
        gauge.set(9);
        Thread.sleep(2500);
        // After removal the gauge rises to 9 but the topic keeps the 7.0 message; a 0 ms window
        // means one lookup without waiting.
        assertEquals(expected, valueWithin(tree, 0));
    }

    private static String valueWithin(TopicTree tree, long millis) throws InterruptedException {
        // Polls every 50 ms until the topic exists or the time runs out, then reads its retained
        // value as a CBOR string.
        final long end = System.currentTimeMillis() + millis;
        UniversalTopic topic;
        while ((topic = (UniversalTopic) tree.findTopic("alerts/high")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return CborDataType.STRING.readValue(topic.getRetainedBinaryValue());
    }
}

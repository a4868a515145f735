/*
 * Starts a full controller in a temporary home with a test licence and checks two things it does
 * once running: it registers an MBean on the platform MBean server whose attributes describe the
 * server and whose stopController operation is permission-checked, and, when persistence is
 * enabled and licensed, topics and values survive a shutdown and restart in the same home. start()
 * sets the licence that TestLicenceLoader hands on before building the server. stop() shuts down
 * any server still held and resets the static authorisation and licence so the next test begins
 * afresh.
 */
package com.dortaria.diffusion;

import static com.dortaria.diffusion.StandaloneWiring.principal;
import static com.dortaria.diffusion.StandaloneWiring.string;
import static com.dortaria.diffusion.licence.LicenceQuery.ProductFeature.TOPIC_PERSISTENCE;
import static com.dortaria.diffusion.timeseries.query.RangeQueryParameters.ENTIRE_RANGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.DiffusionControllerTest.TestLicenceLoader;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.licence.TestLicence;
import com.dortaria.diffusion.licence.agent.LicenceLoaderImpl;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.security.SecurityServicesImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.TopicTree;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The controller's MBean over JMX, and topics persisted across a restart, behind the licence. */
class ControllerManagementTest {
    /**
     * The JVM-wide MBean server; the controller's bean is looked up here by an ObjectName built
     * from the configured server name.
     */
    private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

    /**
     * A new directory per test; both starts in the persistence test use this same home.
     */
    @TempDir
    Path home;

    /**
     * Tests that stop the server themselves set this to null so stop() does not shut it down
     * again.
     */
    private DiffusionController server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown("test", null);
        }
        // Both are static, so leaving them set would carry this test's authorisation and licence
        // into later tests in the JVM.
        AccessControl.injectAuthorisation(null);
        TestLicenceLoader.licence = new TestLicence(0);
    }

    /**
     * properties come as name/value pairs in order, so the count must be even; for example
     * ("diffusion.server.name", "jmx-one") sets one property. The override map swaps
     * LicenceLoaderImpl for TestLicenceLoader, so the licence comes from its static field.
     */
    private DiffusionController start(LicenceQuery licence, String... properties) throws Exception {
        TestLicenceLoader.licence = licence;
        final Properties p = new Properties();
        for (int i = 0; i < properties.length; i += 2) {
            p.setProperty(properties[i], properties[i + 1]);
        }
        // Assigned before start() so that, if start() throws, stop() and the refused-start test
        // still reach the server.
        server = StartedServer.controller(home, p, Map.of(LicenceLoaderImpl.class, TestLicenceLoader.class));
        server.start();
        return server;
    }

    /**
     * Adds a STRING topic at the path with the value and waits for it; the persistence test calls
     * it twice on p/a and expects the later value 4 after restart.
     */
    private void set(String path, String value) throws Exception {
        server.getComponent(TopicServices.class).addTopicAsync(path, OperationType.APPLICATION,
            server.getComponent(TopicServices.class).newInternalTopicSpecification(TopicType.STRING, Map.of()),
            Unconstrained.get(), string(value)).toCompletableFuture().get();
    }

    private Object stopAs(ObjectName name, String roles) throws Exception {
        // Grants role admin the global CONTROL_SERVER permission, then runs the JMX call with
        // principal p holding the given roles as the authenticated principal.
        StandaloneWiring.security(server.getComponent(SecurityServicesImpl.class), "global admin CONTROL_SERVER");
        try (RestoreAuthentication r = CurrentPrincipal.withAuthenticatedPrincipal(principal("p", roles))) {
            // The signature array must match stopController(String, String), since JMX resolves
            // the operation by name and parameter types.
            return JMX.invoke(name, "stopController", new Object[] {"test", "p"}, new String[] {"java.lang.String", "java.lang.String"});
        }
    }

    @Test
    void theBeanShowsTheRunningServerOverJmxAndStopsItForAnAdministrator() throws Exception {
        // before and after bracket start(), so the StartDate attribute must fall between them.
        final long before = System.currentTimeMillis();
        start(new TestLicence(0), "diffusion.server.name", "jmx-one");
        final long after = System.currentTimeMillis();
        set("a", "x");
        // The bean name carries the configured server name in quotes; with no name set the next
        // test finds the bean under "default".
        final ObjectName name = new ObjectName("com.dortaria.diffusion:type=DiffusionController,server=\"jmx-one\"");
        final long started = ((Date) JMX.getAttribute(name, "StartDate")).getTime();

        assertTrue(before <= started && started <= after);
        assertTrue((Long) JMX.getAttribute(name, "UptimeMillis") >= 0 && JMX.getAttribute(name, "Uptime") != null);
        assertTrue((Long) JMX.getAttribute(name, "FreeMemory") > 0);
        // Only topic a was added, so NumberOfTopics is 1.
        assertEquals(1L, JMX.getAttribute(name, "NumberOfTopics"));
        assertTrue(((TabularData) JMX.getAttribute(name, "SessionLocks")).isEmpty());
        assertTrue(((Date) JMX.getAttribute(name, "LicenseExpiryDate")).after(new Date()));
        assertEquals("test", ((TabularData) JMX.getAttribute(name, "LicenseProperties"))
            .get(new Object[] {"licensee"}).get("value"));
        assertEquals("1.0.0-SNAPSHOT", JMX.getAttribute(name, "Release"));
        // Only checks that BuildDate parses as an ISO-8601 instant; a parse failure throws and
        // fails the test.
        Instant.parse((String) JMX.getAttribute(name, "BuildDate"));

        // The loop polls isStopped every 10 ms, at most 500 times or about five seconds, before
        // asserting the stop happened and the bean was unregistered.
        stopAs(name, "admin");
        for (int i = 0; i < 500 && !server.isStopped(); i++) {
            Thread.sleep(10);
        }
        assertTrue(server.isStopped());
        assertFalse(JMX.isRegistered(name));
        server = null;
    }

    @Test
    void aStopWithoutControlServerIsRefused() throws Exception {
        start(new TestLicence(0));
        final ObjectName name = new ObjectName("com.dortaria.diffusion:type=DiffusionController,server=\"default\"");

        // Role operator lacks CONTROL_SERVER; the AccessDeniedException from inside the bean
        // reaches the caller wrapped in RuntimeMBeanException, as JMX wraps runtime exceptions
        // thrown by an MBean, and the server keeps running.
        final RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class, () -> stopAs(name, "operator"));

        assertTrue(e.getCause() instanceof AccessDeniedException, e.getCause().toString());
        assertTrue(server.isStarted());
    }

    @Test
    void aPersistentServerRestartsWithItsTopicsAndValues() throws Exception {
        // TOPIC_PERSISTENCE must be in the licence for persistence to be accepted, as the last
        // test shows.
        start(new TestLicence(0, TOPIC_PERSISTENCE), "diffusion.persistence.enabled", "true");
        set("p/a", "1");
        set("p/b", "2");
        set("p/c", "3");
        set("p/a", "4");
        // Creates time series p/t of string events and appends one event b; after restart only b
        // is expected among its events, not the initial value a.
        final TopicServices topics = server.getComponent(TopicServices.class);
        ((TimeSeriesTopic) topics.addTopicAsync("p/t", OperationType.APPLICATION, topics.newInternalTopicSpecification(
            TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string")), Unconstrained.get(), string("a"))
            .toCompletableFuture().get().getFirst()).append("p", CborDataType.STRING, string("b")).toCompletableFuture().get();
        // p/c is removed before shutdown, so the restarted server must not bring it back.
        topics.removeTopicAsync(server.getComponent(TopicTree.class).findTopic("p/c"), OperationType.APPLICATION)
            .toCompletableFuture().get();
        server.shutdown("test", null);

        // A new controller in the same home; start() replaces the field, so stop() shuts this one
        // down.
        final TopicTree tree = start(new TestLicence(0, TOPIC_PERSISTENCE), "diffusion.persistence.enabled", "true")
            .getComponent(TopicTree.class);

        assertEquals(string("4"), ((UniversalTopic) tree.findTopic("p/a")).getRetainedBinaryValue());
        assertEquals(string("2"), ((UniversalTopic) tree.findTopic("p/b")).getRetainedBinaryValue());
        assertNull(tree.findTopic("p/c"));
        final List<Event<IBytes>> events = ((TimeSeriesTopic) tree.findTopic("p/t")).query(ENTIRE_RANGE).events();
        assertEquals(List.of(string("b")), events.stream().map(Event::value).toList());
    }

    @Test
    void aPersistentStartIsRefusedWithoutTheLicencesFeature() throws Exception {
        // Persistence is enabled but the licence lacks TOPIC_PERSISTENCE, so start throws with the
        // localised message naming that feature.
        final DiffusionLicenceException e = assertThrows(DiffusionLicenceException.class, () ->
            start(new TestLicence(0), "diffusion.persistence.enabled", "true"));

        assertEquals(I18nUtils.formatMessage("LICENCE_NOT_LICENSED_FOR_FEATURE", TOPIC_PERSISTENCE).getText(),
            e.getMessage());
        // The field was set before start threw, so isStarted can be checked; set to null since it
        // never started.
        assertFalse(server.isStarted());
        server = null;
    }
}

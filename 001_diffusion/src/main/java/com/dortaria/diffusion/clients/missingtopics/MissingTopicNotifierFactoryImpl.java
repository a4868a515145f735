package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.clients.impl.ClientPackageInterface;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicNotification;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The factory of a standalone server: a selection that selects no topic of the tree is sent, as a
 * {@link CommonServices#MISSING_TOPIC} notification, to the session holding the nearest missing-topic control
 * point at or above each of the selector's path prefixes.
 */
@Immutable
public class MissingTopicNotifierFactoryImpl implements MissingTopicNotifierFactory {
    private final ControlRegistry registry;
    private final TopicTree tree;
    private final OneWayServiceLocator sender;

    /** Constructor. */
    public MissingTopicNotifierFactoryImpl(ControlRegistry registry, TopicTree tree, OneWayServiceLocator sender) {
        this.registry = registry;
        this.tree = tree;
        this.sender = sender;
    }

    @Override
    public void selected(InternalSessionId session, InternalTopicSelector selector) {
        final ControlRegistry.PathControlPoints<?, ?> points =
            registry.getPathControlPoints(CommonServices.MISSING_TOPIC);
        final Set<ClientPackageInterface> handlers = new LinkedHashSet<>();
        selector.forEachPathPrefix(prefix -> {
            final ClientPackageInterface handler = points.getHandler(prefix);
            if (handler != null) {
                handlers.add(handler);
            }
        });
        // The tree is searched only for a selection that some handler would be told of.
        if (handlers.isEmpty() || tree.streamOf(Topic.class).anyMatch(topic -> selector.selects(topic.getPath()))) {
            return;
        }
        final MissingTopicNotification notification =
            new MissingTopicNotification(session.toString(), selector.getExpression());
        handlers.forEach(handler -> sender.send(handler, CommonServices.MISSING_TOPIC, notification));
    }
}

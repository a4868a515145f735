package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import com.googlecode.cqengine.query.Query;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A session as the control services act on it. */
public interface ClientSession extends SessionDescription {
    /** Subscribes the session to a selector in a scope; {@code onSubscribed} runs once the selection is made. */
    void subscribe(InternalTopicSelector selector, String scope, Runnable onSubscribed);

    /** Subscribes the session to a selector in a scope. */
    default void subscribe(InternalTopicSelector selector, String scope) {
        subscribe(selector, scope, () -> { });
    }

    /** Unsubscribes the session from a selector in a scope. */
    void unsubscribe(InternalTopicSelector selector, String scope, Topics.UnsubscribeReason reason);

    /** Unsubscribes the session from a selector in every scope. */
    void unsubscribeAllScopes(InternalTopicSelector selector, Topics.UnsubscribeReason reason);

    /** Removes and adds roles. */
    void changeRoles(Set<String> rolesToRemove, Set<String> rolesToAdd);

    /** Overwrites and removes properties if the session's properties still match the query. */
    void setSessionProperties(
        Query<SessionProperties> query, Map<String, String> overwriteProperties, List<String> removeProperties);

    /** @return the session's current properties */
    SessionProperties getSessionProperties();
}

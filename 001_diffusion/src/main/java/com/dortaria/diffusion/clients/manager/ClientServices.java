package com.dortaria.diffusion.clients.manager;

import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllByFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;

import java.util.concurrent.CompletableFuture;

/** Subscription control of sessions, by id or by session filter. */
public interface ClientServices {
    /** Subscribes a session to a selector in a scope. */
    CompletableFuture<Void> subscribe(SubscriptionRequest request);

    /** Unsubscribes a session from a selector in a scope. */
    CompletableFuture<Void> unsubscribe(SubscriptionRequest request);

    /** Subscribes every matching session. */
    CompletableFuture<CountOrParserErrors> subscribeByFilter(SubscriptionByFilterRequest request);

    /** Unsubscribes every matching session. */
    CompletableFuture<CountOrParserErrors> unsubscribeByFilter(SubscriptionByFilterRequest request);

    /** Unsubscribes a session from a selector in every scope. */
    CompletableFuture<Void> unsubscribeAll(UnsubscribeAllControlRequest request);

    /** Unsubscribes every matching session from a selector in every scope. */
    CompletableFuture<CountOrParserErrors> unsubscribeAllByFilter(UnsubscribeAllByFilterRequest request);

    /** @return a session's selections by scope */
    CompletableFuture<GetSelectorsResult> getTopicSelections(GetSelectorsRequest request);
}

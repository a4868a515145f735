package com.dortaria.diffusion.command.receiver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

class ServiceCallbackTest {

    private final List<Object> replies = new ArrayList<>();

    private final CommandService.ServiceCallback<String> callback = new CommandService.ServiceCallback<>() {
        @Override
        public void respond(String response) {
            replies.add(response);
        }

        @Override
        public void fail(ErrorReason reason, String description) {
            replies.add(reason + ": " + description);
        }
    };

    @Test
    void bindRespondsOrFailsWithTheCarriedReason() {
        callback.bind(CompletableFuture.completedFuture("done"));
        final CompletableFuture<String> failed = new CompletableFuture<>();
        callback.bind(failed.thenApply(s -> s));
        failed.completeExceptionally(new ErrorReasonException(ErrorReasonException.MISSING_TOPIC, "no a/b"));
        callback.bind(CompletableFuture.failedFuture(new IllegalStateException("broken")));

        assertEquals(List.of(
            "done",
            ErrorReasonException.MISSING_TOPIC + ": no a/b",
            ErrorReason.COMMUNICATION_FAILURE + ": broken"), replies);
    }
}

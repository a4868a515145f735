package com.dortaria.diffusion.command.receiver;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;

/**
 * A service that handles one kind of request and replies through a callback.
 *
 * @param <Q> the request type
 * @param <R> the response type
 * @param <S> the type of the calling session
 */
@FunctionalInterface
public interface CommandService<Q, R, S> {

    /**
     * Handles a request; the reply goes to the callback, now or later.
     *
     * @param session the caller
     * @param request the request
     * @param callback receives the response or the failure
     */
    void onRequest(S session, Q request, ServiceCallback<R> callback);

    /**
     * Receives the outcome of one request: exactly one response or failure.
     *
     * @param <R> the response type
     */
    interface ServiceCallback<R> {

        /**
         * Replies with a response.
         *
         * @param response the response
         */
        void respond(R response);

        /**
         * Replies with a failure.
         *
         * @param reason the reason
         * @param description what went wrong
         */
        void fail(ErrorReason reason, String description);

        /**
         * Replies when the stage completes: with its result, or with a failure whose reason an
         * {@link ErrorReasonException} carries, {@link ErrorReason#ACCESS_DENIED} for an
         * {@link AccessDeniedException}, otherwise {@link ErrorReason#COMMUNICATION_FAILURE}.
         *
         * @param stage the stage that completes the reply
         */
        default void bind(CompletionStage<? extends R> stage) {
            stage.whenComplete((result, failure) -> {
                if (failure == null) {
                    respond(result);
                    return;
                }
                final Throwable cause =
                    failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
                final ErrorReason reason;
                if (cause instanceof ErrorReasonException) {
                    reason = ((ErrorReasonException) cause).getErrorReason();
                }
                else if (cause instanceof AccessDeniedException) {
                    reason = ErrorReason.ACCESS_DENIED;
                }
                else {
                    reason = ErrorReason.COMMUNICATION_FAILURE;
                }
                fail(reason, cause.getMessage() == null ? cause.toString() : cause.getMessage());
            });
        }
    }
}

// Stand-in: the client library can't be had; this command line client stands in for its examples.
package com.dortaria.stubs.client;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServiceDefinition;
import com.dortaria.diffusion.datatype.internal.CborDataType;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a running server, sends one request or subscribes, and prints what comes back:
 * <pre>
 * HOST PORT PRINCIPAL PASSWORD request SERVICE [ARGUMENT]   the SERVICE of CommonServices, by name; ARGUMENT, if
 *                                                           given, builds its request (a String or a script)
 * HOST PORT PRINCIPAL PASSWORD subscribe SELECTOR [SECONDS] prints the topic messages for SECONDS (default 10)
 * </pre>
 */
public final class StandInClientMain {
    private StandInClientMain() {
    }

    /** Runs the client. */
    public static void main(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Usage: HOST PORT PRINCIPAL PASSWORD (request SERVICE [ARGUMENT] | subscribe SELECTOR"
                + " [SECONDS])");
            System.exit(2);
        }
        final StandInClient connected;
        try {
            connected = StandInClient.connect(args[0], Integer.parseInt(args[1]), args[2], args[3], Map.of(), 0L);
        }
        catch (IOException e) {
            System.out.println("Not connected: " + e.getMessage());
            System.exit(1);
            return;
        }
        try (StandInClient client = connected) {
            System.out.println("Connected: session " + client.sessionId());
            if ("subscribe".equals(args[4])) {
                System.out.println(show(client.request(CommonServices.SUBSCRIPTION_CONTROL.getId(),
                    new SubscriptionRequest(SessionIdImpl.parseString(client.sessionId()), args[5], ""))));
                final long end = System.currentTimeMillis() + 1000L * (args.length > 6 ? Long.parseLong(args[6]) : 10);
                while (System.currentTimeMillis() < end) {
                    final Message message =
                        client.messages().poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    if (message instanceof TopicMessage) {
                        final TopicMessage topic = (TopicMessage) message;
                        System.out.println(topic.getType() + " " + topic.getPath() + (topic.getValue() == null ? ""
                            : " " + CborDataType.JSON.readValue(topic.getValue().getValue())));
                    }
                }
            }
            else {
                final Field field = CommonServices.class.getField(args[5]);
                final Type request = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                System.out.println(show(client.request(((ServiceDefinition<?, ?>) field.get(null)).getId(),
                    args.length > 6 ? ((Class<?>) request).getConstructor(String.class).newInstance(args[6]) : null)));
            }
        }
        System.out.println("Closed");
    }

    private static String show(CompletableFuture<Object> response) throws Exception {
        try {
            return "Response: " + show(response.get(10, TimeUnit.SECONDS));
        }
        catch (ExecutionException e) {
            return e.getCause() instanceof ErrorReasonException
                ? "Error: " + ((ErrorReasonException) e.getCause()).getErrorReason() + " " + e.getCause().getMessage()
                : "Failed: " + e.getCause();
        }
    }

    /** @return the value's own text, or else its class and fields */
    private static String show(Object value) throws ReflectiveOperationException {
        if (value == null || !value.getClass().getName().startsWith("com.dortaria")
            || !value.getClass().getMethod("toString").getDeclaringClass().equals(Object.class)) {
            return String.valueOf(value);
        }
        final StringJoiner fields = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field.getName() + "=" + show(field.get(value)));
            }
        }
        return fields.toString();
    }
}

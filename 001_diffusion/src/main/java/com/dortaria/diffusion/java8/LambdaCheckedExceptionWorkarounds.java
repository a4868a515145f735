package com.dortaria.diffusion.java8;

import java.util.function.Consumer;

/**
 * Lets lambdas that throw checked exceptions serve as plain functional interfaces; the checked
 * exception propagates unchanged to the code that called the plain interface.
 */
public final class LambdaCheckedExceptionWorkarounds {

    private LambdaCheckedExceptionWorkarounds() {
    }

    /** A runnable that may throw. */
    @FunctionalInterface
    public interface ThrowingRunnable {
        /** Runs. */
        void run() throws Exception;
    }

    /** A consumer that may throw. */
    @FunctionalInterface
    public interface ThrowingConsumer<T> {
        /** Accepts the value. */
        void accept(T t) throws Exception;
    }

    /** @return a runnable that runs the action and rethrows what it throws */
    public static Runnable rethrow(ThrowingRunnable action) {
        return () -> {
            try {
                action.run();
            }
            catch (Exception e) {
                throw LambdaCheckedExceptionWorkarounds.<RuntimeException>sneaky(e);
            }
        };
    }

    /** @return a consumer that runs the action and rethrows what it throws */
    public static <T> Consumer<T> rethrow(ThrowingConsumer<T> action) {
        return t -> {
            try {
                action.accept(t);
            }
            catch (Exception e) {
                throw LambdaCheckedExceptionWorkarounds.<RuntimeException>sneaky(e);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E sneaky(Exception e) throws E {
        throw (E) e;
    }
}

package com.dortaria.diffusion.client.features;

/**
 * Time series: topics whose value is a sequence of events.
 */
public interface TimeSeries {

    /**
     * The metadata of an event.
     */
    interface EventMetadata {

        /** @return the sequence number, unique within the time series */
        long sequence();

        /** @return the time of the event in milliseconds since the epoch */
        long timestamp();

        /** @return the principal that created the event */
        String author();
    }

    /**
     * An event: an original event, or an edit of one.
     *
     * @param <V> the value class
     */
    interface Event<V> extends EventMetadata {

        /** @return the value */
        V value();

        /** @return the metadata of the original event; this event's own for an original */
        EventMetadata originalEvent();

        /** @return whether this event edits another */
        boolean isEditEvent();
    }

    /**
     * No event has the given sequence number.
     */
    final class NoSuchEventException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail
         */
        public NoSuchEventException(String message) {
            super(message);
        }
    }
}

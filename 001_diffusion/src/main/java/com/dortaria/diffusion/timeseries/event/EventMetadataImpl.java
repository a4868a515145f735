/*
 * Holds the sequence, timestamp and author of a time series event, and writes and reads them in a
 * fixed binary layout. writeMetadata and readMetadata must keep the same field order, because
 * TimeSeriesEventDataType uses them in both directions.
 */
package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Event metadata.
 */
@Immutable
public final class EventMetadataImpl implements EventMetadata, Serializable {

    private final long sequence;
    private final long timestamp;
    private final String author;

    /**
     * @param sequence the sequence number
     * @param timestamp the time in milliseconds
     * @param author the author's principal
     */
    public EventMetadataImpl(long sequence, long timestamp, String author) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        // A null author fails here with a NullPointerException, so equals and toString can use the
        // author without checking it.
        this.author = Objects.requireNonNull(author);
    }

    @Override
    public long sequence() {
        return sequence;
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    @Override
    public String author() {
        return author;
    }

    /**
     * Writes sequence, timestamp, author length and author in UTF-8.
     */
    public static void writeMetadata(OutputStream out, EventMetadata metadata) throws IOException {
        EncodedDataCodec.writeInt64(out, metadata.sequence());
        EncodedDataCodec.writeInt64(out, metadata.timestamp());
        EncodedDataCodec.writeString(out, metadata.author());
    }

    /**
     * @return metadata written by {@link #writeMetadata}
     */
    public static EventMetadataImpl readMetadata(InputStream in) throws IOException {
        // Fields are read in the order writeMetadata writes them; reading the timestamp before the
        // sequence would silently swap the two values.
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        return new EventMetadataImpl(sequence, timestamp, EncodedDataCodec.readString(in));
    }

    @Override
    public boolean equals(Object o) {
        // Only another EventMetadataImpl can be equal; other EventMetadata implementations with
        // the same field values are not.
        return o instanceof EventMetadataImpl
            && ((EventMetadataImpl) o).sequence == sequence
            && ((EventMetadataImpl) o).timestamp == timestamp
            && ((EventMetadataImpl) o).author.equals(author);
    }

    @Override
    public int hashCode() {
        // Hashing the sequence alone still gives equal objects equal hashes, since equals requires
        // equal sequences.
        return Long.hashCode(sequence);
    }

    @Override
    public String toString() {
        // For sequence 5, timestamp 1000 and author writer, this gives [5 1000 writer].
        return "[" + sequence + " " + timestamp + " " + author + "]";
    }
}

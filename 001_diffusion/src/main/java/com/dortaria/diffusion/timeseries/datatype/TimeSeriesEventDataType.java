/*
 * Converts time series events to and from bytes, wrapping a data type for the values. toBytes and
 * readValue mirror each other field by field: first the edit marker, then metadata through the
 * EventMetadataImpl helpers, then the value with its length in front, encoded and decoded by the
 * wrapped type.
 */
package com.dortaria.diffusion.timeseries.datatype;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;
import java.util.Arrays;

/**
 * Time series events in binary form. An original event is the byte 0, its metadata, the value
 * length and the value; an edit event is the byte 1, its metadata, the original's metadata, the
 * value length and the value.
 *
 * @param <V> the value class
 */
public final class TimeSeriesEventDataType<V> extends AbstractDataType<Event<V>> {

    /**
     * Encodes and decodes only the value part; the marker and metadata framing is handled in this
     * class.
     */
    private final DataType<V> valueType;

    /**
     * @param name the type name
     * @param valueType the type of the event values
     */
    public TimeSeriesEventDataType(String name, DataType<V> valueType) {
        super(name);
        this.valueType = valueType;
    }

    @Override
    public Bytes toBytes(Event<V> event) {
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        try {
            // The marker comes first so that readValue knows whether a second metadata block
            // follows.
            EncodedDataCodec.writeByte(out, (byte) (event.isEditEvent() ? 1 : 0));
            EventMetadataImpl.writeMetadata(out, event);
            if (event.isEditEvent()) {
                EventMetadataImpl.writeMetadata(out, event.originalEvent());
            }
            // The length goes before the value so that the reader can check the value fills
            // exactly the rest of the bytes.
            final byte[] value = valueType.toBytes(event.value()).toByteArray();
            EncodedDataCodec.writeInt32(out, value.length);
            out.write(value, 0, value.length);
        }
        catch (IOException e) {
            // toBytes declares no checked exception, so an IOException is rethrown unchecked.
            throw new AssertionError(e);
        }
        return out.toIBytes();
    }

    @Override
    public Event<V> readValue(Bytes bytes) throws InvalidDataException {
        final byte[] b = bytes.toByteArray();
        final IBytesInputStream in = new IBytesInputStream(b, 0, b.length);
        try {
            final byte marker = EncodedDataCodec.readByte(in);
            if (marker != 0 && marker != 1) {
                throw new InvalidDataException("Invalid event marker " + marker);
            }
            final EventMetadata metadata = EventMetadataImpl.readMetadata(in);
            // For an original event the metadata stands in for the original, so EventImpl reports
            // it as not an edit because both sequences are equal.
            final EventMetadata original = marker == 0 ? metadata : EventMetadataImpl.readMetadata(in);
            final int length = EncodedDataCodec.readInt32(in);
            // Both truncated and trailing bytes fail here, because the declared length must equal
            // exactly what is left to read.
            if (length != in.available()) {
                throw new InvalidDataException("Event value length " + length + " does not match its bytes");
            }
            // Because the length equals the bytes left, the value is the tail of the array; for a
            // 40-byte array with length 10, the value is bytes 30 to 39.
            final int offset = b.length - length;
            final IBytes value = IBytes.toIBytes(Arrays.copyOfRange(b, offset, b.length));
            return EventImpl.createEvent(metadata, original, valueType.readValue(value));
        }
        catch (IOException e) {
            // Stream failures, such as running out of bytes partway through the metadata, are
            // reported as invalid data carrying only the cause's message.
            throw new InvalidDataException("Invalid event: " + e.getMessage());
        }
    }
}

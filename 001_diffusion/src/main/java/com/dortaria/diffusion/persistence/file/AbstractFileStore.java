package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.server.start.Directories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A file holding records keyed by name: {@link #restore} hands each stored record to the
 * caller, {@link #add} creates or replaces the record with the same key, {@link #remove} drops
 * one. Every change rewrites the whole file (a count, then the records) through a temporary file
 * moved into place, so a failed write leaves the previous content. Failures to read or write the
 * file are thrown as {@link UncheckedIOException}.
 *
 * @param <T> the record type
 */
@ThreadSafe
public abstract class AbstractFileStore<T> {

    private final Path theFile;
    private final Serialiser<T> theSerialiser;
    private final Function<T, String> theKey;

    @GuardedBy("this")
    private Map<String, T> theRecords;

    /** Constructor: the file is fileName in the data directory; key gives a record's key. */
    protected AbstractFileStore(
        Directories directories,
        String fileName,
        Serialiser<T> serialiser,
        Function<T, String> key) {
        theFile = directories.getDataDirectory().resolve(fileName);
        theSerialiser = serialiser;
        theKey = key;
    }

    /** Passes each stored record, in the order first added, to a consumer. */
    public final void restore(Consumer<? super T> consumer) {
        final ArrayList<T> records;
        synchronized (this) {
            records = new ArrayList<>(records().values());
        }
        records.forEach(consumer);
    }

    /** Creates or replaces the record with the key of the one given. */
    public final synchronized void add(T value) {
        records().put(theKey.apply(value), value);
        save();
    }

    /** Removes the record with a key, if there is one. */
    public final synchronized void remove(String key) {
        if (records().remove(key) != null) {
            save();
        }
    }

    @GuardedBy("this")
    private Map<String, T> records() {
        if (theRecords == null) {
            final Map<String, T> records = new LinkedHashMap<>();
            try (InputStream in = new BufferedInputStream(Files.newInputStream(theFile))) {
                for (int i = EncodedDataCodec.readInt32(in); i > 0; i--) {
                    final T record = theSerialiser.read(in);
                    records.put(theKey.apply(record), record);
                }
            }
            catch (NoSuchFileException e) {
                // Nothing stored yet.
            }
            catch (IOException e) {
                throw new UncheckedIOException("Failed to read " + theFile, e);
            }
            theRecords = records;
        }
        return theRecords;
    }

    @GuardedBy("this")
    private void save() {
        final Path temporary = theFile.resolveSibling(theFile.getFileName() + ".tmp");
        try {
            Files.createDirectories(theFile.getParent());
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                EncodedDataCodec.writeInt32(out, theRecords.size());
                for (T record : theRecords.values()) {
                    theSerialiser.write(out, record);
                }
            }
            Files.move(temporary, theFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to write " + theFile, e);
        }
    }
}

package com.dortaria.diffusion.server.security.persistence.store;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Holds a model that scripts change, in memory or with a file. The file's script builds the model from
 * the empty one at start (a missing file gives the empty model), and each script that an update runs
 * without errors is appended to it, so that the model survives a restart. Listeners hear of each change.
 *
 * @param <M> the model
 */
@ThreadSafe
public abstract class ScriptFileStore<M> {

    /** Runs a script against a model. */
    @FunctionalInterface
    protected interface Apply<M> {
        /** @return the changed model, or the model given if the script has errors, which it adds to errors */
        M apply(M model, String script, List<ErrorReport> errors);
    }

    private final Apply<M> apply;
    private final Path file;
    private final List<BiConsumer<M, M>> listeners = new CopyOnWriteArrayList<>();
    private volatile M model;

    /**
     * @param file the file, or null to keep the model in memory alone
     * @throws IllegalStateException if the file's script has errors
     * @throws UncheckedIOException if the file can't be read
     */
    protected ScriptFileStore(M empty, Apply<M> apply, Path file) {
        this.apply = apply;
        this.file = file;
        final List<ErrorReport> errors = new ArrayList<>();
        try {
            model = file == null ? empty : apply.apply(empty, Files.readString(file), errors);
        }
        catch (NoSuchFileException e) {
            model = empty;
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to read " + file, e);
        }
        if (!errors.isEmpty()) {
            throw new IllegalStateException("Errors in " + file + ": " + errors);
        }
    }

    /** @return the current model */
    public M getModel() {
        return model;
    }

    /** Replaces the model and tells the listeners. */
    public synchronized void setModel(M newModel) {
        final M old = model;
        model = newModel;
        listeners.forEach(listener -> listener.accept(old, newModel));
    }

    /**
     * Runs the script against the model; if it has no errors, appends it to the file and changes the model.
     *
     * @return the errors
     * @throws UncheckedIOException if the file can't be written; the model is kept
     */
    public synchronized List<ErrorReport> update(String script) {
        final List<ErrorReport> errors = new ArrayList<>();
        final M updated = apply.apply(model, script, errors);
        if (errors.isEmpty()) {
            if (file != null) {
                try {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, "\n" + script + "\n", CREATE, APPEND);
                }
                catch (IOException e) {
                    throw new UncheckedIOException("Failed to write " + file, e);
                }
            }
            setModel(updated);
        }
        return errors;
    }

    /** Adds a listener, told of each change of the model with the old and the new one. */
    public void addListener(BiConsumer<M, M> listener) {
        listeners.add(listener);
    }
}

package com.dortaria.diffusion.server.security.persistence.model;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.NO_AUTHENTICATED_PRINCIPAL;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;

/**
 * Runs a store update script: one command a line, its words parted by white space. Blank lines
 * and lines starting with {@code #} are skipped. A command that fails reports an error naming its
 * line and the column of the word at fault (a {@link WordException}'s word, else the command's
 * name); the caller keeps the old model if any command fails.
 */
public final class Script {

    /** A command: takes the words after its name. */
    @FunctionalInterface
    public interface Command {
        /** @throws IllegalArgumentException if the words are wrong, with the message to report */
        void apply(List<String> words);
    }

    /** A fault in one word of a command: the very word instance of the command's list. */
    public static final class WordException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        private final transient String word;

        /** Constructor. */
        public WordException(String message, String word, Throwable cause) {
            super(message, cause);
            this.word = word;
        }
    }

    private Script() {
    }

    /**
     * @return the errors, empty if every command ran
     */
    public static List<ErrorReport> run(String script, Map<String, Command> commands) {
        final List<ErrorReport> errors = new ArrayList<>();
        final String[] lines = script.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i].strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final List<String> words = Arrays.asList(line.split("\\s+"));
            final Command command = commands.get(words.get(0));
            try {
                if (command == null) {
                    throw new IllegalArgumentException("Unknown command '" + words.get(0) + "'");
                }
                command.apply(words.subList(1, words.size()));
            }
            catch (IllegalArgumentException e) {
                errors.add(new ErrorReport(e.getMessage(), i + 1,
                    column(lines[i], words, e instanceof WordException ? ((WordException) e).word : words.get(0))));
            }
        }
        return errors;
    }

    /** @return the column of the word, found by identity so that a repeated word is told apart */
    private static int column(String line, List<String> words, String word) {
        int at = 0;
        for (String w : words) {
            at = line.indexOf(w, at);
            if (w == word) {
                break;
            }
            at += w.length();
        }
        return at + 1;
    }

    /**
     * @return the words as constants of the enum
     * @throws IllegalArgumentException naming a word that is no constant
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> ImmutableEnumSet<E> constants(Class<E> type, List<String> words) {
        final E[] result = (E[]) Array.newInstance(type, words.size());
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = Enum.valueOf(type, words.get(i));
            }
            catch (IllegalArgumentException e) {
                throw new WordException("Unknown " + type.getSimpleName() + " '" + words.get(i) + "'", words.get(i), e);
            }
        }
        return result.length == 0 ? ImmutableEnumSet.empty() : ImmutableEnumSet.of(result[0], result);
    }

    /**
     * @throws IllegalArgumentException unless there are at least {@code min} words
     */
    public static void atLeast(int min, List<String> words, String usage) {
        if (words.size() < min) {
            throw new IllegalArgumentException("Expected " + usage);
        }
    }

    /**
     * @throws IllegalArgumentException if a principal other than the current one locks the entry
     */
    public static void checkUnlocked(String kind, String name, String lockingPrincipal) {
        if (lockingPrincipal != null && currentPrincipal() != NO_AUTHENTICATED_PRINCIPAL &&
            !Objects.equals(lockingPrincipal, currentPrincipal().getPrincipal())) {
            throw new WordException(kind + " '" + name + "' is locked by another principal", name, null);
        }
    }
}

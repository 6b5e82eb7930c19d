/*
 * Remembers the ids of the commands that have run, in a text file with one id per line, so that a
 * command the back end sends again, even after a restart, is not run twice. poll and playerJoined
 * run on different threads, so the ids sit in a synchronized set and save writes them under its
 * lock.
 */
package org.dortavex.shop;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the commands already run, kept in a file. */
public final class DoneLog {

    private final Path file;
    private final Set<String> ids = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Loads the ids already in the file, if it exists. */
    public DoneLog(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) ids.addAll(Files.readAllLines(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean contains(String id) {
        return ids.contains(id);
    }

    public void add(String id) {
        ids.add(id);
    }

    /** Writes every id back to the file, one per line. */
    public void save() throws IOException {
        // Iterating a synchronized set needs its lock, so an add cannot land mid-write.
        synchronized (ids) {
            Files.write(file, ids);
        }
    }
}

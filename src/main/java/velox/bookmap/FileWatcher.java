/*
 * Watches directories for files whose names match a pattern, and reports creations, deletions and
 * modifications to one listener per directory. A single background thread, started in the
 * constructor, polls every registered WatchService without blocking and then sleeps 300 ms. It
 * repeats until close() sets the flag, and then closes the services that are still registered.
 * subscribe registers a directory once, creating it if it is absent, and at once reports the
 * matching files already in it. Separately, copyFile copies a file into a directory on a shared
 * executor by way of a temp file, and reports the outcome through a callback.
 */
package velox.bookmap;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.providers.data.Combination;

public class FileWatcher implements Closeable {

    /**
     * Created eagerly when the class loads, which also starts its polling thread; each instance
     * made with new runs its own thread.
     */
    private static final FileWatcher instance = new FileWatcher();

    /**
     * Keyed by watched directory; each value pairs the file-name matcher and its WatchService with
     * the listener. subscribe adds entries, and the polling thread removes them when a key becomes
     * invalid.
     */
    private final Map<Path, Combination<Combination<PathMatcher, WatchService>, PathWatchListener>> watchers = new ConcurrentHashMap<>();
    private final Thread thread;
    /**
     * Volatile so that the polling thread sees close() without taking a lock.
     */
    private volatile boolean closed = false;

    public FileWatcher() {
        thread = TimerFactory.newThread(() -> {
            while (!isClosed()) {
                watchers.entrySet().forEach(entry -> {
                    Path path = entry.getKey();
                    PathMatcher matcher = entry.getValue().first.first;
                    WatchService service = entry.getValue().first.second;
                    PathWatchListener listener = entry.getValue().second;
                    // poll() returns null at once when nothing is queued, so an idle directory
                    // doesn't hold up the others.
                    WatchKey key = service.poll();
                    if (key != null) {
                        List<WatchEvent<?>> events = key.pollEvents();
                        for (WatchEvent event : events) {
                            WatchEvent.Kind kind = event.kind();
                            // The context is the name relative to the watched directory, for
                            // example alert.wav, and it is resolved against that directory to give
                            // the full path.
                            Path relativeFile = (Path) event.context();
                            Path absoluteFile = path.resolve(relativeFile);
                            // OVERFLOW means events were lost and carries no file name; it is
                            // skipped and the directory is not rescanned.
                            if (kind == StandardWatchEventKinds.OVERFLOW) {
                                continue;
                            }
                            // The matcher sees only the relative name, so a glob such as *.wav
                            // tests the file name and not the directory.
                            if (matcher.matches(relativeFile)) {
                                if (kind == ENTRY_CREATE) {
                                    listener.onCreated(absoluteFile.toAbsolutePath());
                                } else if (kind == ENTRY_DELETE) {
                                    listener.onDeleted(absoluteFile.toAbsolutePath());
                                } else if (kind == ENTRY_MODIFY) {
                                    listener.onModified(absoluteFile.toAbsolutePath());
                                }
                            }
                        }
                        // The key queues further events only after reset(); false means the key is
                        // no longer valid, so the entry is dropped and its service closed.
                        if (!key.reset()) {
                            // for example, dir was deleted
                            watchers.remove(path);
                            try {
                                service.close();
                            } catch (IOException e) {
                                Log.error("during closing of watch service", e);
                            }
                        }
                    }
                });
                try {
                    // The polling interval, so events reach listeners up to about 300 ms after
                    // they happen.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop itself stops only once close() has
                    // been called.
                    Thread.currentThread().interrupt();
                }
            }
            // Runs once the loop has ended; the entries stay in the map, and only their services
            // are closed.
            watchers.values().forEach(value -> {
                try {
                    value.first.second.close();
                } catch (IOException e) {
                    Log.error("during closing of watch service", e);
                }
            });
        });
        thread.start();
    }

    /**
     * thread safe
     */
    public static FileWatcher getInstance() {
        return instance;
    }

    public PathMatcher getWavMatcher() {
        // The glob tests only the file name: alert.wav matches, while alert.mp3 does not.
        return FileSystems.getDefault().getPathMatcher("glob:*.{wav}");
    }

    public String getFileBaseName(Path file) {
        String fullName = file.getFileName().toString();
        // Cuts at the last dot, so a.b.wav gives a.b; a name with no dot makes lastIndexOf return
        // -1 and substring throw StringIndexOutOfBoundsException.
        return fullName.substring(0, fullName.lastIndexOf("."));
    }

    /**
     * considered thread safe, it is not designed for concurrent operations
     */
    @Override
    public void close() throws IOException {
        // Only sets the flag, so this returns before the services are closed; the polling thread
        // sees the flag within about 300 ms and closes them.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * It is thread safe, but it is not optimized to apply frequent changes
     *
     * @throws IllegalArgumentException if input dir not pointing to a directory
     */
    public void subscribe(PathMatcher matcher, String inputDir, PathWatchListener listener) {
        // Locking the map makes the containsKey check and the put act as one step between
        // subscribers; the polling thread doesn't take this lock.
        synchronized (watchers) {
            try {
                // isEmpty is true for both null and the empty string.
                if (StringUtils.isEmpty(inputDir)) {
                    throw new IllegalArgumentException("input dir can not be null");
                }
                Path dir = Paths.get(inputDir);
                // A missing directory is created together with its parents, while an existing path
                // that is not a directory is rejected.
                if (Files.notExists(dir)) {
                    Files.createDirectories(dir);
                } else if (!Files.isDirectory(dir)) {
                    throw new IllegalArgumentException("can not subscribe service to directory");
                }
                // Allows one subscription per directory, so a second call for the same Path fails
                // instead of replacing the listener.
                if (watchers.containsKey(dir)) {
                    throw new IllegalArgumentException("Rewriting is not allowed");
                }
                WatchService service = dir.getFileSystem().newWatchService();
                dir.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
                watchers.put(dir, new Combination<>(new Combination<>(matcher, service), listener));
                // Runs after registration, so a file created in between can be reported both here
                // and by the polling thread.
                notifyExisting(dir, listener, matcher);
            } catch (IOException e) {
                // IO failures from creating, registering or listing reach the caller as an
                // unchecked exception.
                throw new RuntimeException("Fatal error occurred", e);
            }
        }
    }

    /**
     * Goes through the direct entries of the directory whose file names match, and passes each
     * path, resolved against source, to onChanged; subdirectories are not searched.
     */
    private void notifyExisting(Path source, PathWatchListener watchListener, PathMatcher m) throws IOException {
        DirectoryStream<Path> paths = Files.newDirectoryStream(source, (entry) -> m.matches(entry.getFileName()));
        for (Path path : paths) {
            watchListener.onChanged(path);
        }
        paths.close();
    }

    /**
     * thread safe
     */
    public void copyFile(File file, File dest, boolean rewrite, FileRegistrationCallback callback) {
        // The work runs on the shared executor, so this returns before the copy is done and the
        // callback fires on an executor thread.
        SharedExecutor.getInstance().getExecutor().submit(new Runnable() {

            @Override
            public void run() {
                Path tmp = null;
                try {
                    // rewrite affects only the final move: without REPLACE_EXISTING the move fails
                    // when the destination already exists, and that failure reaches the callback
                    // as its exception message.
                    CopyOption[] copyOptions = rewrite ? new CopyOption[]{REPLACE_EXISTING} : new CopyOption[]{};

                    Path destinationRoot = dest.toPath();
                    if (Files.notExists(destinationRoot)) {
                        Files.createDirectories(destinationRoot);
                    }
                    if (!Files.isDirectory(destinationRoot)) {
                        // the callback is triggered once and the copy is skipped
                        callback.onFileRegisteredAs(file, "destination is not directory");
                        return;
                    }
                    // The copy keeps the source file's name inside dest.
                    Path destination = dest.toPath().resolve(file.toPath().getFileName());
                    boolean isChanged = true;
                    // isSameFile tells whether both paths point to one file, not whether their
                    // contents match; when they do, nothing is copied but the file is still
                    // reported as registered.
                    if (Files.exists(destination)) {
                        isChanged = !Files.isSameFile(file.toPath(), destination);
                    }
                    if (isChanged) {
                        // copy into a tmp file first, then move it into place
                        tmp = Files.createTempFile(destinationRoot, destination.getFileName().toString(), ".tmp");
                        Files.copy(file.toPath(), tmp, REPLACE_EXISTING);
                        Files.move(tmp, destination, copyOptions);
                    }
                    callback.onFileRegistered(destination.toFile());
                } catch (IOException e) {
                    // A temp file left behind by a failed copy or move is deleted before the
                    // failure is reported.
                    if (tmp != null) {
                        try {
                            Files.deleteIfExists(tmp);
                        } catch (IOException e1) {
                            Log.trace("error during removing tmp file");
                        }
                    }
                    // Failures reach the callback as the source file together with the exception
                    // message, which may be null.
                    callback.onFileRegisteredAs(file, e.getMessage());
                    Log.error("during copying of file", e);
                }
            }
        });

    }
}

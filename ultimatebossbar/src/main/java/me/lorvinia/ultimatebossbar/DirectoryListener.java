/*
 * Watches one directory for entry changes and hands each change to a single FileListener as a File
 * plus a FileAction. The constructor registers the directory and starts the watch thread at once,
 * so the listener is always called on that thread and never on the caller's. stop() closes the
 * WatchService, which ends the loop.
 */
package me.lorvinia.ultimatebossbar;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches one directory on a daemon thread and reports each created, modified or deleted entry.
 */
public class DirectoryListener {

	public enum FileAction {
		CREATE, MODIFY, DELETE
	}

	public interface FileListener {
		void fileChanged(File file, FileAction action);
	}

	private final WatchService watchService;

	public DirectoryListener(Logger logger, File directory, FileListener listener) throws IOException {
		watchService = FileSystems.getDefault().newWatchService();
		directory.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					WatchKey key = watchService.take();
					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();
						// OVERFLOW carries no file name, so it is skipped and any changes it
						// stands for go unreported.
						if (kind == StandardWatchEventKinds.OVERFLOW) continue;
						// Only the three registered kinds and OVERFLOW can arrive, so any kind
						// that is neither CREATE nor MODIFY can safely map to DELETE.
						FileAction action = kind == StandardWatchEventKinds.ENTRY_CREATE ? FileAction.CREATE
								: kind == StandardWatchEventKinds.ENTRY_MODIFY ? FileAction.MODIFY : FileAction.DELETE;
						try {
							listener.fileChanged(new File(directory, event.context().toString()), action);
						} catch (RuntimeException ex) {
							logger.log(Level.WARNING, "Failed to handle a change of " + event.context(), ex);
						}
					}
					// Without reset the key is never signalled again and no further events for the
					// directory arrive.
					key.reset();
				}
			} catch (InterruptedException | ClosedWatchServiceException stopped) {
				// stop() closes the service, which ends the loop.
			}
		}, "DirectoryListener");
		// A daemon thread never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		try {
			watchService.close();
		} catch (IOException ignored) {}
	}
}

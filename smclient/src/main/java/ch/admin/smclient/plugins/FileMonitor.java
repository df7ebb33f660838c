/*
 * Polls a set of files and directories every 5 seconds on a daemon timer by taking their CRC32
 * checksums, and calls every registered listener when a checksum differs from the one stored last.
 * addFile stores the starting checksum, the timer task compares and replaces it, and removeFile
 * ends the watch. Listeners are held through soft references. The map and the listener list are
 * shared with the timer thread, and every access to them holds the monitor's lock.
 */
package ch.admin.smclient.plugins;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name("fileMonitor")
@Scope(ScopeType.APPLICATION)
@AutoCreate
@Synchronized
public class FileMonitor {
	@Logger
	Log log;

	private Timer timer;

	private Map<File, Long> fileMap;

	private Collection<SoftReference<IFileListener>> listeners;

	public FileMonitor() {
	}

	@Create
	public void init() {
		fileMap = new HashMap<File, Long>();
		listeners = new ArrayList<SoftReference<IFileListener>>();

		// The timer thread is a daemon, so it does not keep the JVM alive; the first check runs at
		// once, then one every 5000 ms.
		timer = new Timer(true);
		timer.schedule(new FileMonitorNotifier(), 0, 5000);
	}

	@Destroy
	public void stop() {
		log.info("Stopping file monitor...");
		// Cancelling ends the timer thread: a run already under way finishes, but no further
		// checks follow.
		timer.cancel();
	}

	public synchronized void addFile(final File file) {
		// A file already watched keeps its stored checksum, so adding it again cannot hide a
		// pending change.
		if (!fileMap.containsKey(file)) {
			log.info("observing " + file.getAbsolutePath());
			fileMap.put(file, getFileListChecksum(file));
		}
	}

	public synchronized void removeFile(final File file) {
		fileMap.remove(file);
	}

	public synchronized void addListener(final IFileListener fileListener) {
		for (Iterator<SoftReference<IFileListener>> i = listeners.iterator(); i.hasNext();) {
			SoftReference<IFileListener> reference = i.next();
			IFileListener listener = reference.get();
			// Listeners are compared by identity, and one already held is not added a second time.
			if (listener == fileListener) {
				return;
			}
		}
		listeners.add(new SoftReference<IFileListener>(fileListener));
	}

	public synchronized void removeListener(final IFileListener fileListener) {
		for (Iterator<SoftReference<IFileListener>> i = listeners.iterator(); i.hasNext();) {
			SoftReference<IFileListener> reference = i.next();
			IFileListener listener = reference.get();
			if (listener == fileListener) {
				i.remove();
				break;
			}
		}
	}

	/**
	 * A directory's checksum is the sum of the CRC32 values of its direct regular files, with
	 * subdirectories skipped; files with CRCs 5 and 7 give 12 in either order. A plain file gives
	 * its own CRC32, and a read error gives -1.
	 */
	private Long getFileListChecksum(final File dir) {
		try {
			if (dir.isDirectory()) {
				@SuppressWarnings("unchecked")
				Collection<File> files = FileUtils.listFiles(dir, null, false);
				Long checksum = 0L;
				for (File file : files) {
					if (!file.isDirectory()) {
						Long fileChecksum = FileUtils.checksumCRC32(file);
						checksum += fileChecksum;
					}
				}
				return checksum;
			} else {
				return FileUtils.checksumCRC32(dir);
			}
		} catch (IOException e) {
			log.error("error while getting checksum of plug-in directory");
			return -1L;
		}

	}

	private class FileMonitorNotifier extends TimerTask {

		@Override
		public void run() {
			// Holds the monitor's lock, as its add and remove methods do, while it reads the map
			// and the listeners.
			synchronized (FileMonitor.this) {
				// The loop walks a copy of the keys, so the map can be written while it runs.
				Collection<File> files = new ArrayList<File>(fileMap.keySet());
				for (Iterator<File> i = files.iterator(); i.hasNext();) {
					File file = i.next();
					long lastChecksum = fileMap.get(file);
					// A missing file counts as -1, so its disappearance is reported once and its
					// return once more.
					long newChecksum = file.exists() ? getFileListChecksum(file) : -1;
					if (newChecksum != lastChecksum) {
						fileMap.put(file, newChecksum);
						notifyListeners(file);
					}
				}
			}
		}

		private void notifyListeners(final File file) {
			for (Iterator<SoftReference<IFileListener>> i = listeners.iterator(); i.hasNext();) {
				SoftReference<IFileListener> reference = i.next();
				IFileListener listener = reference.get();
				if (listener == null) {
					i.remove();
				} else {
					// A failing listener is logged, so that it neither stops the timer nor keeps
					// the others from being notified.
					try {
						listener.fileChanged(file);
					} catch (RuntimeException e) {
						log.error("listener failed on " + file.getAbsolutePath(), e);
					}
				}
			}
		}

	}
}

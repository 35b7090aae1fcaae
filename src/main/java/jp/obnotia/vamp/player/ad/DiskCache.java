package jp.obnotia.vamp.player.ad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A disk cache of plain files, laid out as MediaCache.getCachePath expects: the key
 * "&lt;id&gt;-&lt;name&gt;_&lt;ext&gt;" is stored as &lt;dir&gt;/&lt;id&gt;/&lt;name&gt;.&lt;index&gt;.&lt;ext&gt;
 * (no "&lt;id&gt;-" means no sub directory, no "_&lt;ext&gt;" no extension). An edit writes to a
 * ".tmp" file that commit moves into place, so a half-written entry is never seen. cleanUp deletes
 * the least recently written entries until the cache fits its maximum size. There is no journal, so
 * the app version is not kept.
 */
public final class DiskCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private final Set<String> editing = new HashSet<>();

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * appVersion is not used. No journal keeps it, so entries written under another app version
     * stay readable.
     */
    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskCache(directory, valueCount, maxSize);
    }

    public File getDirectory() {
        return directory;
    }

    /** The entry's first file, or null when the key is not cached. */
    public synchronized File get(String key) {
        // Only value 0 decides whether a key counts as cached; files at other indexes may still be
        // missing.
        File file = file(key, 0, "");
        return file.isFile() ? file : null;
    }

    /** Null while the key is already being edited. */
    public synchronized Editor edit(String key) {
        // The key stays locked until its Editor commits or aborts. An Editor dropped without
        // either blocks the key for good.
        return editing.add(key) ? new Editor(key) : null;
    }

    /** Entries are written straight to their files; nothing is buffered. */
    public void flush() {
    }

    public synchronized void cleanUp() throws IOException {
        List<File> files = new ArrayList<>();
        collect(directory, files);
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        // Files are deleted one by one, not by entry, so an entry can lose some of its values
        // while others remain.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (size <= maxSize) {
                break;
            }
            // The size is lowered before the delete. A failed delete throws, and later files are
            // left in place.
            size -= f.length();
            if (!f.delete()) {
                throw new IOException("cannot delete " + f);
            }
        }
    }

    /** Collects the committed files; left-over ".tmp" files of edits no longer running are deleted. */
    private void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, files);
            } else if (!f.getName().endsWith(".tmp")) {
                files.add(f);
            } else if (editing.isEmpty()) {
                f.delete();
            }
        }
    }

    private File file(String key, int index, String suffix) {
        // For example, "abc-video_mp4" at index 0 maps to <dir>/abc/video.0.mp4. A '_' before the
        // first '-' is no extension: "a_b-c" maps to <dir>/a_b/c.0.
        int dash = key.indexOf('-');
        int ext = key.lastIndexOf('_');
        String sub = dash == -1 ? "" : key.substring(0, dash) + File.separator;
        String name = key.substring(dash + 1, ext > dash ? ext : key.length());
        String extension = ext > dash ? "." + key.substring(ext + 1) : "";
        return new File(directory, sub + name + "." + index + extension + suffix);
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= valueCount) {
                throw new IllegalArgumentException("index " + index);
            }
            File tmp = file(key, index, ".tmp");
            File parent = tmp.getParentFile();
            // The sub directory is made on the first write, and commit's rename relies on it being
            // there.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            return new FileOutputStream(tmp);
        }

        public void commit() throws IOException {
            synchronized (DiskCache.this) {
                try {
                    for (int i = 0; i < valueCount; i++) {
                        File tmp = file(key, i, ".tmp");
                        // Values never written are skipped. If a rename fails it throws, but the
                        // finally still unlocks the key.
                        if (tmp.exists() && !tmp.renameTo(file(key, i, ""))) {
                            throw new IOException("cannot commit " + tmp);
                        }
                    }
                } finally {
                    editing.remove(key);
                }
            }
        }

        public void abort() throws IOException {
            synchronized (DiskCache.this) {
                // The key is unlocked first, so it is free again even when a delete below fails
                // and throws.
                editing.remove(key);
                for (int i = 0; i < valueCount; i++) {
                    File tmp = file(key, i, ".tmp");
                    if (tmp.exists() && !tmp.delete()) {
                        throw new IOException("cannot delete " + tmp);
                    }
                }
            }
        }
    }
}

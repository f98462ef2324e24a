/*
 * Installs the game files packed as APK assets into a home directory. bundled reads the manifest
 * asset and parse validates it into a Manifest of Entry records. upToDate compares the manifest
 * version with the marker file under home. extract takes a lock on the lock file and either stops
 * there or hands off to copyAll, which streams each entry from a Source into place and reports
 * byte counts to a Progress. The marker is the only state shared between runs: copyAll deletes it
 * before copying and writes it after every entry has landed, so a marker with a matching version
 * means a finished install.
 */
package org.zalnovo.grid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Install logic for the bundled game assets.
 *
 * <p>When the installed marker already names the bundled version, nothing is
 * written. Extraction takes a file lock so concurrent runs cannot interleave.
 * Each payload file moves in via a {@code .part} sibling and rename, so an
 * interruption never leaves a half-copied file under its final name;
 * {@code .bundle-version} is written last, so the marker only exists alongside
 * a complete set of files.
 */
final class BundleExtractor {
  /** First line of bundle.txt; the {@code 1} is the format version. */
  static final String HEADER = "grid-bundle 1";
  /** Manifest file name inside the asset root. */
  static final String MANIFEST = "bundle.txt";
  /** Marker recording the fully installed bundle version. */
  static final String MARKER = ".bundle-version";
  /** Extraction lock file. */
  static final String LOCK = ".bundle-lock";
  /** Asset-relative root of the bundled game files. */
  static final String ASSET_ROOT = "grid-data";

  /** A parsed bundle.txt: version name and file entries. */
  static final class Manifest {
    /**
     * Non-empty and trimmed text after "version "; it is compared verbatim with the trimmed marker
     * contents, so the two must match exactly.
     */
    final String version;
    final List<Entry> entries;

    Manifest(String version, List<Entry> entries) {
      this.version = version;
      // Wrapped read-only so the parsed entry order, which copyAll follows, cannot change after
      // parsing.
      this.entries = Collections.unmodifiableList(entries);
    }

    /**
     * Sums the declared sizes, not bytes on disk; copyAll uses this as the progress total and
     * counts skipped keep-mode entries by their declared size so progress still ends at the total.
     */
    long totalBytes() {
      long total = 0;
      for (Entry e : entries) total += e.size;
      return total;
    }
  }

  static final class Entry {
    final String path;  // validated relative path, '/' separators
    /**
     * Exact byte count copyAll requires from the source; fewer or more bytes fail the install.
     */
    final long size;
    final boolean keep; // keep = an existing file is left in place

    Entry(String path, long size, boolean keep) {
      this.path = path;
      this.size = size;
      this.keep = keep;
    }
  }

  /**
   * Parses bundle.txt.
   * @throws IOException on any format violation (unknown header, missing or empty
   *     version, wrong field count, bad mode, non-decimal or negative size, unsafe path,
   *     no entries).
   */
  static Manifest parse(Reader reader) throws IOException {
    BufferedReader in = new BufferedReader(reader);
    // An empty reader yields null here; stripBom passes null through, so the header check fails
    // with "unknown header null".
    String header = in.readLine();
    // Tolerate a UTF-8 BOM some editors prepend to the first line.
    if (!HEADER.equals(stripBom(header))) {
      throw new IOException(MANIFEST + ": unknown header " + header);
    }
    String versionLine = in.readLine();
    if (versionLine == null || !versionLine.startsWith("version ")) {
      throw new IOException(MANIFEST + ": missing version line");
    }
    String version = versionLine.substring("version ".length()).trim();
    if (version.isEmpty()) throw new IOException(MANIFEST + ": empty version");
    List<Entry> entries = new ArrayList<>();
    int lineNo = 2;
    for (String line; (line = in.readLine()) != null; ) {
      lineNo++;
      // Blank lines are skipped but still counted, so later error line numbers stay accurate.
      if (line.isEmpty()) continue;
      // Limit 3 keeps any further tabs inside the path field; for example
      // "1024\treplace\tmaps/a.dat" gives size 1024, keep false and path maps/a.dat.
      String[] fields = line.split("\t", 3);
      if (fields.length != 3) {
        throw new IOException(MANIFEST + " line " + lineNo + ": expected 3 fields");
      }
      final long size;
      try {
        // parseLong accepts a leading sign, so "-5" parses here and is rejected by the negative
        // check, while "+5" is accepted as 5.
        size = Long.parseLong(fields[0]);
      } catch (NumberFormatException e) {
        throw new IOException(MANIFEST + " line " + lineNo + ": bad size " + fields[0]);
      }
      if (size < 0) {
        throw new IOException(MANIFEST + " line " + lineNo + ": negative size");
      }
      final boolean keep;
      if (fields[1].equals("keep")) keep = true;
      else if (fields[1].equals("replace")) keep = false;
      else {
        throw new IOException(MANIFEST + " line " + lineNo + ": bad mode " + fields[1]);
      }
      checkPath(fields[2], lineNo);
      entries.add(new Entry(fields[2], size, keep));
    }
    if (entries.isEmpty()) throw new IOException(MANIFEST + ": no files");
    return new Manifest(version, entries);
  }

  /**
   * Safe relative path: forward slashes only, no empty, {@code .} or {@code ..}
   * segment, not absolute, no drive syntax, and not the marker file itself.
   */
  private static void checkPath(String path, int lineNo) throws IOException {
    // Rejecting ':' excludes drive prefixes such as "C:", and rejecting backslashes leaves '/' as
    // the only separator checked below.
    boolean unsafe = path.isEmpty() || path.startsWith("/") || path.indexOf('\\') >= 0
        || path.indexOf(':') >= 0;
    if (!unsafe) {
      // Limit -1 keeps trailing empty strings, so "a/" and "a//b" both produce an empty segment
      // and are rejected.
      for (String segment : path.split("/", -1)) {
        if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
          unsafe = true;
          break;
        }
      }
    }
    // Refusing the marker name stops an entry from writing the marker before the rest of the set
    // is in place.
    if (unsafe || path.equals(MARKER)) {
      throw new IOException(MANIFEST + " line " + lineNo + ": bad path " + path);
    }
  }

  private static String stripBom(String s) {
    return s != null && s.startsWith("\ufeff") ? s.substring(1) : s;
  }

  /** Reads the bundled manifest from the APK, or null when the APK has none. */
  static Manifest bundled(Context context) throws IOException {
    final InputStream in;
    try {
      in = context.getAssets().open(ASSET_ROOT + "/" + MANIFEST);
    } catch (FileNotFoundException none) {
      return null;
    }
    // Closing the reader also closes the asset stream, including when parse throws.
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      return parse(reader);
    }
  }

  /** Version marker contents, or null when absent/unreadable. */
  static String installedVersion(File home) {
    File marker = new File(home, MARKER);
    // A missing marker gives null, which never equals a version, so upToDate is false and
    // extraction runs.
    if (!marker.isFile()) return null;
    try (InputStream in = new FileInputStream(marker)) {
      byte[] buf = new byte[256]; // only the first 256 bytes are read
      int n = 0;
      // Loops because read may return fewer bytes than requested; stops at end of stream or once
      // the buffer is full.
      while (n < buf.length) {
        int read = in.read(buf, n, buf.length - n);
        if (read <= 0) break;
        n += read;
      }
      // Trimming drops the newline copyAll appends after the version.
      return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      return null;
    }
  }

  /** True when the installed marker equals the bundled version name. */
  static boolean upToDate(File home, Manifest bundle) {
    return bundle.version.equals(installedVersion(home));
  }

  interface Source {
    /** Opens one bundle entry by its manifest path. */
    InputStream open(String assetPath) throws IOException;
  }

  interface Progress {
    void update(long doneBytes, long totalBytes);
  }

  /**
   * Installs {@code bundle} under {@code home}: existing keep-mode files untouched,
   * other files copied (per-file, via a temp file and rename), marker written
   * last. When the marker already names the bundled version nothing is written.
   * A file lock serializes concurrent runs.
   * @throws IOException on any filesystem or size-mismatch failure.
   */
  static void extract(Source source, Manifest bundle, File home, Progress progress)
      throws IOException {
    // The home directory must exist before the lock file can be created inside it.
    if (!home.isDirectory() && !home.mkdirs()) {
      throw new IOException("cannot create " + home);
    }
    // lock blocks until any other holder releases it; try-with-resources releases the lock and
    // closes the file when the block exits, even on an exception.
    try (RandomAccessFile lockFile = new RandomAccessFile(new File(home, LOCK), "rw");
        FileLock lock = lockFile.getChannel().lock()) {
      // Checked while holding the lock, so a run that waited behind another sees the marker that
      // run just wrote and copies nothing.
      if (upToDate(home, bundle)) {
        // Reports completion even when nothing is copied, so a progress display still reaches its
        // end.
        progress.update(bundle.totalBytes(), bundle.totalBytes());
        return;
      }
      copyAll(source, bundle, home, progress);
    }
  }

  private static void copyAll(
      Source source, Manifest bundle, File home, Progress progress) throws IOException {
    // Invalidate first: after a crash the marker must not vouch for a half-copied set.
    File marker = new File(home, MARKER);
    // A marker that cannot be deleted aborts before any payload file is touched.
    if (marker.exists() && !marker.delete()) {
      throw new IOException("cannot delete " + marker);
    }
    long total = bundle.totalBytes();
    long done = 0;
    byte[] buf = new byte[64 * 1024];
    progress.update(0, total);
    for (Entry entry : bundle.entries) {
      File target = new File(home, entry.path);
      // A keep-mode entry is skipped only when a regular file already sits at its path; otherwise
      // it is copied like a replace entry.
      if (entry.keep && target.isFile()) {
        done += entry.size;
        progress.update(done, total);
        continue; // existing file wins
      }
      File parent = target.getParentFile();
      // Creates intermediate directories for nested paths such as maps/a.dat.
      if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
        throw new IOException("cannot create " + parent);
      }
      // Bytes go to the target path plus ".part", so the final name only ever holds a complete
      // file.
      File part = new File(target.getPath() + ".part");
      long written = 0;
      try (InputStream in = source.open(entry.path);
          OutputStream out = new FileOutputStream(part)) {
        for (int n; (n = in.read(buf)) > 0; ) {
          out.write(buf, 0, n);
          written += n;
          // Stops reading once the source passes the declared size; written then exceeds size, the
          // check below fails, and progress is never reported past the entry's size.
          if (written > entry.size) break; // oversized entry: fail below
          progress.update(done + written, total);
        }
      }
      // Also catches short sources: an entry declared as 1024 bytes that yields 1000 fails here
      // and its part file is removed.
      if (written != entry.size) {
        part.delete();
        throw new IOException(entry.path + ": bundled " + written
            + " bytes, bundle.txt says " + entry.size);
      }
      // Files replaced before a later failure stay in place, but with the marker absent the next
      // run copies the set again.
      replace(part, target);
      done += entry.size;
    }
    // The marker also goes through a part file and rename, so a half-written marker never carries
    // the final name.
    File markerPart = new File(home, MARKER + ".part");
    try (OutputStream out = new FileOutputStream(markerPart)) {
      out.write((bundle.version + "\n").getBytes(StandardCharsets.UTF_8));
    }
    replace(markerPart, marker);
    progress.update(total, total);
  }

  private static void replace(File from, File to) throws IOException {
    // The existing target is deleted first so the rename does not rely on overwriting; failure of
    // either step aborts the install.
    if (to.exists() && !to.delete()) throw new IOException("cannot replace " + to);
    if (!from.renameTo(to)) throw new IOException("cannot rename " + from + " to " + to);
  }
}

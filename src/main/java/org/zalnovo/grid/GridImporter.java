/*
 * Installs the Grid game files listed in a manifest from a picked folder tree into a destination
 * folder. parse reads the strict tab-separated manifest. locate finds the folder that holds
 * grid.exe. check confirms each file exists with the listed size, and picks the grid.exe variant
 * whose size matches. copy streams each file through a .part file while hashing it, and appends a
 * journal line once the file is in place. finish writes default settings and the version marker.
 * The marker and journal files in the destination are shared state across these calls: copy
 * deletes the marker first, and finish writes it last, so a run that stops partway leaves a
 * journal but no matching marker.
 */
package org.zalnovo.grid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Copies the Grid game files listed in a manifest out of the folder the user
 * picked into the destination, verifying each against the manifest's size
 * and SHA-256 hash.
 */
final class GridImporter {

    static final String ASSET_ROOT = "grid-import";

    /**
     * Used as the prefix of every parse error message.
     */
    static final String MANIFEST = "import.txt";

    /** The game executable; finding it identifies the payload folder. */
    static final String EXE = "grid.exe";

    /** The folder inside the destination that receives the copied files. */
    static final String GRID = "Grid";

    /** Written last by {@link #finish}; holds the installed manifest version. */
    static final String MARKER = ".import-version";

    /** One hash and path per line while copying; files it vouches for are not recopied. */
    static final String JOURNAL = ".import-progress";

    /** Written with defaults by {@link #finish} unless one already exists. */
    static final String SETTINGS = "settings.ini";

    /**
     * The first manifest line must equal this exactly, after an optional byte order mark is
     * stripped.
     */
    static final String HEADER = "grid-import 1";

    /** One manifest line: relative path, size and SHA-256 hash. */
    static final class Entry {
        /**
         * Slash-separated and relative to the Grid folder; checkPath has already rejected
         * absolute, backslash, colon and dot segments.
         */
        final String path;
        final long size;
        /**
         * Always 64 lowercase hex digits, the same form hex produces, so the two compare with
         * equals.
         */
        final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * entries holds at most one grid.exe entry, the first one listed. executables maps every
     * listed grid.exe size to its entry, so a different variant can be swapped in by size.
     */
    static final class Manifest {
        final String version;
        final List<Entry> entries;
        /**
         * Keys are unique because parse rejects a repeated grid.exe size; empty when the manifest
         * lists no grid.exe.
         */
        private final Map<Long, Entry> executables;

        Manifest(String version, List<Entry> entries, Map<Long, Entry> executables) {
            this.version = version;
            this.entries = Collections.unmodifiableList(entries);
            this.executables = Collections.unmodifiableMap(executables);
        }

        /**
         * Returns a copy whose executable entry is the one listed for this size,
         * or this manifest if no entry has that size or it is already in use.
         */
        Manifest forExecutableSize(long size) {
            Entry selected = executables.get(size);
            // Entry has no equals, so contains compares by identity. The selected entry is already
            // present only when it is the first listed variant. A size of -1 (executable not
            // found) never matches, because parse rejects negative sizes.
            if (selected == null || entries.contains(selected)) {
                return this;
            }

            List<Entry> selectedEntries = new ArrayList<>(entries);
            // Only the grid.exe entry is replaced, keeping its place in the copy order.
            selectedEntries.replaceAll(entry -> entry.path.equals(EXE) ? selected : entry);
            return new Manifest(version, selectedEntries, executables);
        }

        long totalBytes() {
            long total = 0;
            for (Entry entry : entries) {
                total += entry.size;
            }
            return total;
        }
    }

    /**
     * Reads the manifest strictly: anything invalid rejects it as a whole.
     */
    static Manifest parse(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        // The header is null for an empty input; HEADER.equals then fails and the message shows
        // "null".
        String header = lines.readLine();
        // A UTF-8 byte order mark decodes to U+FEFF, which is stripped from the first line only.
        if (header != null && header.startsWith("\uFEFF")) {
            header = header.substring(1);
        }
        if (!HEADER.equals(header)) {
            throw new IOException(MANIFEST + ": unknown header " + header);
        }

        String versionLine = lines.readLine();
        // The prefix is case-sensitive and the value is trimmed: "version 1.2 " gives "1.2", while
        // "version  " is rejected.
        if (versionLine == null || !versionLine.startsWith("version ")
                || versionLine.substring("version ".length()).trim().isEmpty()) {
            throw new IOException(MANIFEST + ": missing version line");
        }
        String version = versionLine.substring("version ".length()).trim();

        List<Entry> entries = new ArrayList<>();
        Map<Long, Entry> executables = new HashMap<>();
        int line = 2;
        String text;
        while ((text = lines.readLine()) != null) {
            line++;
            // Only truly empty lines are skipped; a line of spaces fails the field count.
            if (text.isEmpty()) {
                continue;
            }
            // With limit 3, any further tabs stay in the path, and trailing empty fields are kept.
            // So "10\thash\t" yields an empty path that checkPath rejects.
            String[] fields = text.split("\t", 3);
            if (fields.length != 3) {
                throw new IOException(MANIFEST + " line " + line + ": expected 3 fields");
            }
            long size;
            try {
                // parseLong also accepts a leading sign; "-5" parses here and is rejected just
                // below.
                size = Long.parseLong(fields[0]);
            } catch (NumberFormatException e) {
                throw new IOException(MANIFEST + " line " + line + ": bad size " + fields[0]);
            }
            // Lowercasing first lets uppercase hex pass the pattern.
            String sha256 = fields[1].toLowerCase(Locale.ROOT);
            if (size < 0 || !sha256.matches("[0-9a-f]{64}")) {
                throw new IOException(MANIFEST + " line " + line + ": bad size or hash");
            }
            checkPath(fields[2], line);
            Entry entry = new Entry(fields[2], size, sha256);
            // Example: grid.exe 100 listed, then grid.exe 200. Both sizes go into executables, but
            // only the 100-byte entry reaches entries. A second line with size 100 fails.
            if (entry.path.equals(EXE)) {
                Entry duplicate = executables.putIfAbsent(size, entry);
                if (duplicate != null) {
                    throw new IOException(MANIFEST + " line " + line + ": repeated " + EXE + " size");
                }
                if (executables.size() > 1) {
                    continue;
                }
            }
            entries.add(entry);
        }
        // A manifest with only blank lines after the version is rejected, so later code can assume
        // at least one entry.
        if (entries.isEmpty()) {
            throw new IOException(MANIFEST + ": no files");
        }
        return new Manifest(version, entries, executables);
    }

    private static void checkPath(String path, int line) throws IOException {
        // An empty path, a leading slash, any backslash or any colon rejects the path outright.
        boolean bad = path.isEmpty() || path.startsWith("/")
                || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0;
        if (!bad) {
            // The -1 limit keeps trailing empty parts, so "a/", "a//b", "./a" and "a/../b" are all
            // rejected.
            for (String part : path.split("/", -1)) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                    bad = true;
                    break;
                }
            }
        }
        if (bad) {
            throw new IOException(MANIFEST + " line " + line + ": bad path " + path);
        }
    }

    /** The folder tree beneath the picked location. */
    interface Tree {
        Node root() throws IOException;
        List<Node> children(Node directory) throws IOException;
        InputStream open(Node file) throws IOException;
    }

    /**
     * id keys the listing cache. size may be negative when the tree cannot report it, and check
     * and measureSize handle that case.
     */
    static final class Node {
        final String id;
        final String name;
        final boolean directory;
        final long size;

        Node(String id, String name, boolean directory, long size) {
            this.id = id;
            this.name = name;
            this.directory = directory;
            this.size = size;
        }
    }

    /** Case-insensitive resolution and listing caches over one {@link Tree}. */
    static final class Resolver {
        private final Tree tree;
        final Node gridRoot;
        /**
         * Keyed by directory id and then by lowercased child name. If two children differ only by
         * case, the later one in the tree's order wins.
         */
        private final Map<String, Map<String, Node>> listings = new HashMap<>();

        Resolver(Tree tree, Node gridRoot) {
            this.tree = tree;
            this.gridRoot = gridRoot;
        }

        /**
         * The tree is asked for a directory's children once per Resolver, on first lookup.
         */
        private Map<String, Node> listing(Node directory) throws IOException {
            Map<String, Node> listing = listings.get(directory.id);
            if (listing == null) {
                listing = new HashMap<>();
                for (Node child : tree.children(directory)) {
                    listing.put(child.name.toLowerCase(Locale.ROOT), child);
                }
                listings.put(directory.id, listing);
            }
            return listing;
        }

        /**
         * Walks from gridRoot one segment at a time. Returns null when a segment is missing, when
         * an intermediate node is a file, or when the final node is a directory.
         */
        Node find(String path) throws IOException {
            Node node = gridRoot;
            for (String name : path.split("/")) {
                if (!node.directory) return null;
                node = listing(node).get(name.toLowerCase(Locale.ROOT));
                if (node == null) return null;
            }
            return node.directory ? null : node;
        }

        InputStream open(Node file) throws IOException {
            return tree.open(file);
        }
    }

    /**
     * Finds the folder holding the executable: the picked root itself, else
     * one of its direct subfolders, a folder named Grid (any case) first.
     */
    static Resolver locate(Tree tree) throws IOException {
        // The picked root is tried first; only when it lacks grid.exe are its direct subfolders
        // tried, and no deeper level is searched.
        Node root = tree.root();
        Resolver resolver = new Resolver(tree, root);
        Node exe = resolver.find(EXE);
        if (exe != null) {
            return resolver;
        }

        List<Node> children = new ArrayList<>();
        for (Node child : tree.children(root)) {
            if (child.directory) children.add(child);
        }
        // Negating the name test sorts Grid (any case) before other folders. List.sort is stable,
        // so the rest keep the tree's order.
        children.sort((a, b) ->
                Boolean.compare(!a.name.equalsIgnoreCase(GRID), !b.name.equalsIgnoreCase(GRID)));
        for (Node child : children) {
            resolver = new Resolver(tree, child);
            if (resolver.find(EXE) != null) {
                return resolver;
            }
        }
        // Null means no candidate folder holds grid.exe.
        return null;
    }

    /** Files missing from the pick or of the wrong size. */
    static final class Check {
        final List<String> missing = new ArrayList<>();
        final List<String> wrongSize = new ArrayList<>();
        /**
         * The manifest after the grid.exe variant was chosen by the size found, which may differ
         * from the one passed to check.
         */
        final Manifest manifest;

        Check(Manifest manifest) {
            this.manifest = manifest;
        }

        boolean ok() {
            return missing.isEmpty() && wrongSize.isEmpty();
        }
    }

    /**
     * Checks existence and size only; the copy verifies each file's hash as
     * it goes.
     */
    static Check check(Resolver resolver, Manifest manifest) throws IOException {
        Node exe = resolver.find(EXE);
        // -1 marks a missing executable; a negative size from the tree marks an unknown one.
        long exeSize = exe == null ? -1 : exe.size;
        // Measuring is needed only when several variants exist. With one variant, an unknown size
        // stays negative and the size test below is skipped.
        if (exe != null && exeSize < 0 && manifest.executables.size() > 1) {
            exeSize = measureSize(
                    resolver,
                    exe,
                    Collections.max(manifest.executables.keySet()));
        }
        manifest = manifest.forExecutableSize(exeSize);
        Check check = new Check(manifest);
        for (Entry entry : manifest.entries) {
            Node node = resolver.find(entry.path);
            if (node == null) {
                check.missing.add(entry.path);
                continue;
            }
            // For grid.exe the possibly measured size is used, since node.size may be unknown.
            long size = entry.path.equals(EXE) ? exeSize : node.size;
            if (size >= 0 && size != entry.size) {
                String expected = Long.toString(entry.size);
                // With several variants all accepted sizes are listed, for example "grid.exe
                // (found 150 bytes, need [100, 200])".
                if (entry.path.equals(EXE) && manifest.executables.size() > 1) {
                    List<Long> sizes = new ArrayList<>(manifest.executables.keySet());
                    Collections.sort(sizes);
                    expected = sizes.toString();
                }
                check.wrongSize.add(entry.path + " (found " + size
                        + " bytes, need " + expected + ")");
            }
        }
        return check;
    }

    /**
     * Counts the executable's bytes when the tree reports no size, reading at
     * most one byte past the largest accepted size.
     */
    private static long measureSize(Resolver resolver, Node executable, long maximumSize)
            throws IOException {
        // Example with maximumSize 200: each read asks for at most the bytes left up to 201. The
        // loop stops at 201, a size above every key, so no variant is selected. Any file of 200
        // bytes or fewer gives its exact length.
        byte[] buffer = new byte[64 * 1024];
        long size = 0;
        try (InputStream in = resolver.open(executable)) {
            while (size <= maximumSize) {
                long remaining = maximumSize - size + 1L;
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    break;
                }
                size += read;
            }
        }
        return size;
    }

    /**
     * Selects the executable entry matching the size of the executable already
     * in the destination.
     */
    static Manifest resumeManifest(File destination, Manifest manifest) {
        // File.length returns 0 for a missing file, which selects a variant only if one is listed
        // with size 0.
        long exeSize = new File(new File(destination, GRID), EXE).length();
        return manifest.forExecutableSize(exeSize);
    }

    /**
     * Returns the marker's trimmed first line, or null when the marker is absent, empty or
     * unreadable.
     */
    static String installedVersion(File game) {
        File marker = new File(game, MARKER);
        if (!marker.isFile()) return null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(marker), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    static boolean upToDate(File game, Manifest manifest) {
        // An exact string match; a null installed version is never up to date.
        return manifest.version.equals(installedVersion(game));
    }

    /** A copy left a journal but never marked this version as installed. */
    static boolean interrupted(File game, Manifest manifest) {
        // The journal survives finish, so a run counts as interrupted only while the marker does
        // not hold this version.
        return new File(game, JOURNAL).isFile() && !upToDate(game, manifest);
    }

    /** What earlier runs copied, as path to recorded hash. */
    static Map<String, String> journal(File game) {
        Map<String, String> done = new HashMap<>();
        File journal = new File(game, JOURNAL);
        if (!journal.isFile()) return done;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(journal), StandardCharsets.UTF_8))) {
            String line;
            // A later line for the same path overrides an earlier one. Lines without a tab or
            // without a 64-character first field are skipped; the hash field is checked for
            // length, not content.
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", 2);
                if (fields.length == 2 && fields[0].length() == 64) {
                    done.put(fields[1], fields[0]);
                }
            }
        } catch (IOException ignored) {
            // An unreadable journal only costs a recopy.
        }
        return done;
    }

    /** The bytes an interrupted copy would still move. */
    static long remainingBytes(File game, Manifest manifest) {
        // Counts files as done without checking their hash, so a file installed with a differing
        // hash is not counted as remaining.
        Map<String, String> journal = journal(game);
        long remaining = 0;
        for (Entry entry : manifest.entries) {
            if (!copied(game, entry, journal, true)) {
                remaining += entry.size;
            }
        }
        return remaining;
    }

    /**
     * Whether the journal records this file and the installed copy has the
     * listed size; unless acceptDifferingFiles is set, the recorded hash must also
     * match the manifest.
     */
    private static boolean copied(
            File game, Entry entry, Map<String, String> journal, boolean acceptDifferingFiles) {
        String recorded = journal.get(entry.path);
        // The recorded hash is trusted as stored; the installed file is checked only for existence
        // and length, not rehashed.
        File file = new File(new File(game, GRID), entry.path);
        // With acceptDifferingFiles set, any recorded hash is accepted, because files with a
        // differing hash were installed on purpose.
        return recorded != null
                && (acceptDifferingFiles || recorded.equals(entry.sha256))
                && file.isFile()
                && file.length() == entry.size;
    }

    /**
     * doneBytes counts listed sizes of skipped and copied files plus the bytes of the current file
     * so far.
     */
    interface Progress {
        void update(long doneBytes, long totalBytes, String file);
    }

    /**
     * Copies every manifest file into game/Grid, verifying each as it goes.
     * A file the journal already vouches for is not copied again. With
     * acceptDifferingFiles set, files whose hash differs are installed anyway.
     *
     * @return paths whose hash did not match the manifest; they are not
     *         installed.
     */
    static List<String> copy(Resolver resolver, Manifest manifest, File game,
                             boolean acceptDifferingFiles, Progress progress) throws IOException {
        File root = new File(game, GRID);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot create " + root);
        }

        // The marker is removed before any file changes, so a stop midway leaves the version
        // unmarked and interrupted reports true.
        File marker = new File(game, MARKER);
        if (marker.exists() && !marker.delete()) {
            throw new IOException("cannot delete " + marker);
        }

        Map<String, String> journal = journal(game);
        List<String> mismatched = new ArrayList<>();
        long total = manifest.totalBytes();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        progress.update(0, total, "");

        // Opened in append mode, so records from earlier runs stay alongside the ones added here.
        try (OutputStream journalOut = new FileOutputStream(
                new File(game, JOURNAL), true)) {
            for (Entry entry : manifest.entries) {
                // A vouched file still counts its listed size toward progress.
                if (copied(game, entry, journal, acceptDifferingFiles)) {
                    done += entry.size;
                    progress.update(done, total, entry.path);
                    continue;
                }

                // A file gone since check aborts the whole copy; journal lines already written let
                // a later run skip finished files.
                Node node = resolver.find(entry.path);
                if (node == null) {
                    throw new IOException(entry.path
                            + " is no longer in the picked folder");
                }

                File target = new File(root, entry.path);
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                // Data goes to a sibling .part file, so the target is replaced only after the full
                // length and hash are known.
                File part = new File(target.getPath() + ".part");
                MessageDigest digest = sha256();
                long copied = 0;
                try (InputStream in = resolver.open(node);
                     OutputStream out = new FileOutputStream(part)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        copied += read;
                        // Reading stops after the first chunk that passes the listed size, so an
                        // oversized source is not copied in full. The byte count check below then
                        // fails.
                        if (copied > entry.size) {
                            break;
                        }
                        progress.update(done + copied, total, entry.path);
                    }
                }
                // Short or long reads both delete the partial file and abort.
                if (copied != entry.size) {
                    part.delete();
                    throw new IOException(entry.path + ": read " + copied
                            + " bytes, expected " + entry.size);
                }

                String actual = hex(digest.digest());
                // A mismatch without acceptDifferingFiles discards the file but continues. The
                // path is returned, and done still advances, so progress reaches the total.
                if (!actual.equals(entry.sha256) && !acceptDifferingFiles) {
                    part.delete();
                    mismatched.add(entry.path);
                } else {
                    // The file is moved into place before its journal line is written and flushed.
                    // A stop between the two leaves the file unrecorded, and it is copied again
                    // next time.
                    replace(part, target);
                    journalOut.write((actual + "\t" + entry.path + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                    journalOut.flush();
                    // Records the actual hash, which differs from the manifest when
                    // acceptDifferingFiles let a mismatch through.
                    journal.put(entry.path, actual);
                }
                done += entry.size;
            }
        }
        progress.update(total, total, "");
        return mismatched;
    }

    /**
     * Writes the default settings unless a settings.ini is already in place,
     * then the version marker.
     */
    static void finish(File game, Manifest manifest, byte[] defaultSettings) throws IOException {
        // An existing settings.ini is left untouched; defaults are written through a .part file
        // and renamed.
        File settings = new File(game, SETTINGS);
        if (!settings.isFile()) {
            write(new File(game, SETTINGS + ".part"), defaultSettings);
            replace(new File(game, SETTINGS + ".part"), settings);
        }

        // Written after everything else, so its presence with this version means the copy and
        // settings both completed.
        File marker = new File(game, MARKER + ".part");
        write(marker, (manifest.version + "\n").getBytes(StandardCharsets.UTF_8));
        replace(marker, new File(game, MARKER));
    }

    private static void write(File target, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        }
    }

    private static MessageDigest sha256() {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is wrapped
            // unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A negative byte is formatted unsigned: -1 gives "ff", so each byte yields exactly
            // two lowercase digits.
            out.append(String.format(Locale.ROOT, "%02x", b));
        }
        return out.toString();
    }

    private static void replace(File source, File target) throws IOException {
        // The target is deleted before the rename. If the rename then fails, the target is gone
        // and the source file remains.
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!source.renameTo(target)) {
            throw new IOException("cannot rename " + source + " to " + target);
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private GridImporter() {
    }
}

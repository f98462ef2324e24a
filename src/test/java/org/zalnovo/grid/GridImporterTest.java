/*
 * Tests GridImporter's rules directly, without Robolectric: parsing the import list, finding the
 * grid folder in a picked tree, and checking the pick for missing files and wrong sizes. It also
 * covers copying with hash checks and a journal, and finishing with the version and default
 * settings. tree() adapts a real folder in a temporary directory to GridImporter.Tree, so each
 * test builds its pick with plain files. A manifest built here always has header "grid-import 1"
 * and version 7.
 */
package org.zalnovo.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the import that jobs 2 to 4 rest on. */
public class GridImporterTest {
    /**
     * A fresh temporary directory for each test, holding the pick and game folders.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** A folder on disk as a picked tree; {@code sizes} false reports no sizes, as some providers do. */
    private static GridImporter.Tree tree(File root, boolean sizes) {
        // Node ids are absolute paths; the root has an empty name, is a directory and has no size
        // (-1).
        return new GridImporter.Tree() {
            @Override public GridImporter.Node root() {
                return new GridImporter.Node(root.getPath(), "", true, -1);
            }

            @Override public List<GridImporter.Node> children(GridImporter.Node directory) {
                List<GridImporter.Node> out = new ArrayList<>();
                File[] files = new File(directory.id).listFiles();
                // listFiles gives no fixed order, so sorting keeps the walk and any choice between
                // equal finds the same on each run.
                Arrays.sort(files);
                for (File f : files) {
                    // Directories always get -1, and so does every file when sizes is false.
                    out.add(new GridImporter.Node(f.getPath(), f.getName(), f.isDirectory(),
                            sizes && f.isFile() ? f.length() : -1));
                }
                return out;
            }

            @Override public InputStream open(GridImporter.Node file) throws IOException {
                return new FileInputStream(file.id);
            }
        };
    }

    private static String sha(byte[] bytes) throws Exception {
        // The digest goes through GridImporter.hex so its text matches the form parse stores.
        return GridImporter.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static GridImporter.Manifest manifest(String lines) throws IOException {
        return GridImporter.parse(new StringReader("grid-import 1\nversion 7\n" + lines));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Creates missing parent folders through ImportFlowTest.write and returns the file.
     */
    private File file(File dir, String path, byte[] bytes) throws Exception {
        return ImportFlowTest.write(new File(dir, path), bytes);
    }

    @Test
    public void parseReadsEntriesAndRejectsAnyInvalidLine() throws Exception {
        String hash = sha(bytes("x"));
        // Accepted despite a byte-order mark, padding around "7", a blank line and an uppercase
        // hash; 547 shows the hash stored in lowercase.
        GridImporter.Manifest m = GridImporter.parse(new StringReader(
                "\uFEFFgrid-import 1\nversion  7 \n\n1\t" + hash.toUpperCase() + "\tdata/a b.bin\n"));
        assertEquals("7", m.version);
        assertEquals("data/a b.bin", m.entries.get(0).path);
        assertEquals(hash, m.entries.get(0).sha256);

        // Each string breaks one rule. Besides the header, version, field, size and path rules,
        // "abc" is not a valid hash and an identical grid.exe line appears twice.
        String[] bad = {
            "grid-import 2\nversion 7\n1\t" + hash + "\ta\n",
            "grid-import 1\nversion \n1\t" + hash + "\ta\n",
            "grid-import 1\n1\t" + hash + "\ta\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\n",
            "grid-import 1\nversion 7\nx\t" + hash + "\ta\n",
            "grid-import 1\nversion 7\n-1\t" + hash + "\ta\n",
            "grid-import 1\nversion 7\n1\tabc\ta\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\t/a\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\ta\\b\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\tc:a\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\ta//b\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\t../a\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\ta/\n",
            "grid-import 1\nversion 7\n1\t" + hash + "\tgrid.exe\n1\t" + hash + "\tgrid.exe\n",
            "grid-import 1\nversion 7\n\n",
        };
        for (String manifest : bad) {
            try {
                GridImporter.parse(new StringReader(manifest));
                fail("accepted: " + manifest);
            } catch (IOException expected) {
                // each one is rejected as a whole
            }
        }
    }

    @Test
    public void locatePrefersThePickThenAFolderNamedGrid() throws Exception {
        File pick = temp.newFolder("pick");
        // An empty pick finds no grid folder and gives null.
        assertNull(GridImporter.locate(tree(pick, true)));
        file(pick, "A/grid.exe", bytes("a"));
        file(pick, "gRiD/GRID.EXE", bytes("b"));
        // A/grid.exe loses to a folder named grid; name and file are matched without regard to
        // case.
        assertEquals("gRiD", GridImporter.locate(tree(pick, true)).gridRoot.name);
        file(pick, "grid.exe", bytes("c"));
        // A grid.exe at the pick's own top level wins over both, and its root has the empty name.
        assertEquals("", GridImporter.locate(tree(pick, true)).gridRoot.name);
    }

    @Test
    public void checkPicksTheExecutableBySizeMeasuringWhenTheTreeHasNone() throws Exception {
        byte[] small = bytes("small"), large = bytes("larger exe");
        GridImporter.Manifest m = manifest(small.length + "\t" + sha(small) + "\tgrid.exe\n"
                + "4\t" + sha(bytes("data")) + "\tdata/x\n"
                + large.length + "\t" + sha(large) + "\tgrid.exe\n");
        // The two grid.exe lines with different sizes and hashes count as one entry, leaving two.
        assertEquals(2, m.entries.size());
        File pick = temp.newFolder("pick");
        file(pick, "grid.exe", large);
        for (boolean sizes : new boolean[] {true, false}) {
            GridImporter.Check check = GridImporter.check(GridImporter.locate(tree(pick, sizes)), m);
            assertEquals(Collections.singletonList("data/x"), check.missing);
            // The 10-byte grid.exe in the pick matches the larger candidate, whose hash becomes
            // the first entry.
            assertEquals(sha(large), check.manifest.entries.get(0).sha256);
        }

        file(pick, "grid.exe", bytes("12345678901234567890"));
        file(pick, "data/x", bytes("data"));
        for (boolean sizes : new boolean[] {true, false}) {
            GridImporter.Check check = GridImporter.check(GridImporter.locate(tree(pick, sizes)), m);
            // 20 bytes fit neither size 5 nor 10. Without a reported size the file is read, and
            // the count stops at 11, one past the largest listed size.
            assertEquals(Collections.singletonList("grid.exe (found " + (sizes ? 20 : 11)
                    + " bytes, need [5, 10])"), check.wrongSize);
        }
    }

    @Test
    public void copyVerifiesHashesKeepsAJournalAndSkipsWhatItVouchesFor() throws Exception {
        byte[] exe = bytes("exe"), data = bytes("data");
        GridImporter.Manifest m = manifest("3\t" + sha(exe) + "\tgrid.exe\n4\t" + sha(data) + "\tdata/x\n");
        File pick = temp.newFolder("pick");
        File game = temp.newFolder("game");
        file(pick, "grid.exe", exe);
        file(pick, "data/x", bytes("DATA"));
        GridImporter.Resolver src = GridImporter.locate(tree(pick, true));

        // data/x holds "DATA" against the hash of "data", so it is returned as differing, nothing
        // is written for it and no partial file stays.
        assertEquals(Collections.singletonList("data/x"), GridImporter.copy(src, m, game, false, (d, t, n) -> { }));
        assertFalse(new File(game, "Grid/data/x").exists());
        assertFalse(new File(game, "Grid/data/x.part").exists());
        // The journal left behind marks the import as interrupted, with 4 bytes to go: data/x
        // alone, since grid.exe is vouched for.
        assertTrue(GridImporter.interrupted(game, m));
        assertEquals(4, GridImporter.remainingBytes(game, m));

        // The journal vouches for grid.exe: changing it in the pick no longer matters.
        file(pick, "grid.exe", bytes("EXE"));
        file(pick, "data/x", data);
        List<Long> progress = new ArrayList<>();
        assertEquals(Collections.emptyList(), GridImporter.copy(src, m, game, false, (d, t, n) -> progress.add(d)));
        // The last progress value is 7, the full 3 + 4 bytes, including the vouched grid.exe that
        // was not copied again.
        assertEquals(Long.valueOf(7), progress.get(progress.size() - 1));
        assertEquals("exe", new String(Files.readAllBytes(new File(game, "Grid/grid.exe").toPath()), StandardCharsets.UTF_8));
        assertEquals(0, GridImporter.remainingBytes(game, m));

        GridImporter.finish(game, m, bytes("defaults"));
        // finish records version 7 and clears the interrupted state.
        assertEquals("7", GridImporter.installedVersion(game));
        assertFalse(GridImporter.interrupted(game, m));
        // A settings.ini already in place stays.
        Files.write(new File(game, "settings.ini").toPath(), bytes("mine"));
        GridImporter.finish(game, m, bytes("defaults"));
        assertEquals("mine", new String(Files.readAllBytes(new File(game, "settings.ini").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void copyFailsOnAFileLongerOrShorterThanListed() throws Exception {
        byte[] exe = bytes("exe");
        GridImporter.Manifest m = manifest("3\t" + sha(exe) + "\tgrid.exe\n");
        File pick = temp.newFolder("pick");
        File game = temp.newFolder("game");
        // One byte short and one byte over both fail, even with the fourth argument true, and
        // neither leaves a partial file.
        for (String content : new String[] {"ex", "exe!"}) {
            file(pick, "grid.exe", bytes(content));
            try {
                GridImporter.copy(GridImporter.locate(tree(pick, true)), m, game, true, (d, t, n) -> { });
                fail("copied " + content);
            } catch (IOException expected) {
                assertFalse(new File(game, "Grid/grid.exe.part").exists());
            }
        }
    }
}

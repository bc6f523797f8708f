/*
 * Checks the extractor asset copy end to end under Robolectric: starting MainActivity copies the
 * bundled assets and writes the revision marker, later starts copy only when the marker differs,
 * and a copy cut off part way leaves no partial file. It also pins ExtractorAssetState's rules for
 * when a copy is needed and which revisions markComplete accepts, and which AssetCopyUtil calls
 * overwrite existing files.
 */
package com.dalrefen.soh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The bundled extractor assets brought to the external files folder on start. */
@RunWith(RobolectricTestRunner.class)
public class ExtractorAssetsTest {
    private static final String LEGACY =
            "c7737f39734fc3a7b2888715c825b7137de7a8a1037e28122c0426ae6d78b074";
    /**
     * Swapping c for d keeps 64 lowercase hex digits, so OTHER is a well-formed revision that
     * differs from LEGACY.
     */
    private static final String OTHER = LEGACY.replace('c', 'd');
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static File startApp() {
        // setup() runs create, start and resume, so onCreate's copy has finished by the time the
        // folder is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get()
                .getExternalFilesDir(null);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startCopiesOnceAndAgainOnlyForANewRevision() throws IOException {
        File folder = startApp();
        File top = new File(folder, "assets/placeholder.txt");
        File nested = new File(folder, "assets/nested/placeholder.txt");
        File marker = new File(folder, ExtractorAssetState.MARKER);
        String revision = read(marker);
        // The marker holds the revision read from assets.revision, which must be 64 lowercase hex
        // digits.
        assertTrue(revision.matches("[0-9a-f]{64}"));
        assertTrue(read(top).startsWith("Stand-in"));
        assertTrue(nested.exists());

        // A current marker: the next start copies nothing.
        write(top, "changed");
        assertTrue(nested.delete());
        startApp();
        // nested stays deleted, which shows the whole copy was skipped, not just that existing
        // files were kept.
        assertFalse(nested.exists());

        // A stale marker: missing files are filled in, existing ones kept, the revision written.
        write(marker, OTHER);
        startApp();
        assertTrue(nested.exists());
        // The edited file survives, so the copy does not overwrite files already present.
        assertEquals("changed", read(top));
        assertEquals(revision, read(marker));

        // A copy cut off inside a file leaves no part of it, so the next start copies it whole.
        assertTrue(top.delete());
        write(marker, OTHER);
        // The mocked AssetManager lists one file whose stream yields a single byte and then
        // throws.
        AssetManager cut = mock(AssetManager.class);
        when(cut.list("assets")).thenReturn(new String[] {"placeholder.txt"});
        when(cut.open("assets/placeholder.txt")).thenReturn(new InputStream() {
            private int left = 1;

            @Override
            public int read() throws IOException {
                if (left-- > 0) return 'S';
                throw new IOException("cut off");
            }
        });
        // Only getAssets is overridden; every other call goes to the real application context.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return cut;
            }
        };
        assertThrows(IOException.class, () -> AssetCopyUtil.copyAssetsToExternal(
                context, "assets", new File(folder, "assets").getPath()));
        startApp();
        // Had the one written byte, S, been left behind, the no-overwrite copy would have kept it
        // and this check would fail.
        assertTrue(read(top).startsWith("Stand-in"));
    }

    @Test
    public void needsCopyHonoursTheMarkerAndTheLegacyRule() throws IOException {
        File folder = temp.getRoot();
        // An empty folder needs a copy, and so does one that holds assets but no version file.
        assertTrue(ExtractorAssetState.needsCopy(folder, LEGACY));
        write(new File(folder, "assets/file"), "x");
        assertTrue(ExtractorAssetState.needsCopy(folder, LEGACY));
        write(new File(folder, ".android_support_files_version"), "soh-9.3.1-torch-support-2\n");
        // With the old version file and no marker, only LEGACY counts as current; OTHER still
        // needs a copy.
        assertFalse(ExtractorAssetState.needsCopy(folder, LEGACY));
        assertTrue(ExtractorAssetState.needsCopy(folder, OTHER));
        // Any marker, even a stale one, defeats the legacy rule.
        write(new File(folder, ExtractorAssetState.MARKER), OTHER);
        assertTrue(ExtractorAssetState.needsCopy(folder, LEGACY));
        assertFalse(ExtractorAssetState.needsCopy(folder, OTHER));

        // An uppercase or 63-digit revision is refused with an IOException, and the existing
        // marker is left unchanged.
        assertThrows(IOException.class,
                () -> ExtractorAssetState.markComplete(folder, OTHER.toUpperCase()));
        assertThrows(IOException.class,
                () -> ExtractorAssetState.markComplete(folder, OTHER.substring(1)));
        assertEquals(OTHER, read(new File(folder, ExtractorAssetState.MARKER)));
    }

    @Test
    public void copyCallsOverwriteOnlyWhereTheySay() throws IOException {
        File src = temp.newFolder("src");
        write(new File(src, "a"), "new");
        write(new File(src, "sub/b"), "new");
        for (String name : new String[] {"keep", "contents"}) {
            File dst = new File(temp.getRoot(), name);
            write(new File(dst, "a"), "old");
            // Both no-overwrite directory copies keep an existing file and still create the
            // missing ones, including those in subfolders.
            if (name.equals("keep")) AssetCopyUtil.copyDirectoryNoOverwrite(src, dst);
            else AssetCopyUtil.copyDirectoryContentsNoOverwrite(src, dst);
            assertEquals("old", read(new File(dst, "a")));
            assertEquals("new", read(new File(dst, "sub/b")));
        }
        File dst = new File(temp.getRoot(), "keep");
        // copyFileNoOverwrite leaves an existing target as it was, while copyDirectory replaces
        // it.
        AssetCopyUtil.copyFileNoOverwrite(new File(src, "a"), new File(dst, "a"));
        assertEquals("old", read(new File(dst, "a")));
        AssetCopyUtil.copyDirectory(src, dst);
        assertEquals("new", read(new File(dst, "a")));

        File missing = new File(temp.getRoot(), "missing");
        // A missing source gives an IOException for both the directory copy and the single-file
        // copy.
        assertThrows(IOException.class, () -> AssetCopyUtil.copyDirectory(missing, dst));
        assertThrows(IOException.class, () -> AssetCopyUtil.copyFile(missing, new File(dst, "c")));
    }
}

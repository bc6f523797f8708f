package com.dalrefen.soh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Tracks which bundled extractor revision has been copied to a directory. */
final class ExtractorAssetState {
    static final String MARKER = ".android_extractor_version";
    // Revision accepted without a marker when the older support-files marker is present.
    private static final String LEGACY_REVISION =
            "c7737f39734fc3a7b2888715c825b7137de7a8a1037e28122c0426ae6d78b074";

    /**
     * A missing or unreadable marker reads as "". Only the first 128 bytes are read, which is
     * enough for a 64-character revision.
     */
    static String readMarker(File markerFile) {
        try (FileInputStream input = new FileInputStream(markerFile)) {
            byte[] bytes = new byte[128];
            int read = input.read(bytes);
            // trim drops surrounding whitespace such as a trailing newline.
            return read > 0 ? new String(bytes, 0, read, StandardCharsets.UTF_8).trim() : "";
        } catch (IOException error) {
            return "";
        }
    }

    /** True when the marker holds the given revision and the assets directory is not empty. */
    static boolean isCurrent(File filesDir, String revision) {
        return revision != null
                && revision.equals(readMarker(new File(filesDir, MARKER)))
                && hasAssets(filesDir);
    }

    /**
     * A copy is needed when the revision is null or the assets directory is missing or empty,
     * whatever the marker says.
     */
    static boolean needsCopy(File filesDir, String revision) {
        if (revision == null || !hasAssets(filesDir)) return true;
        File marker = new File(filesDir, MARKER);
        if (revision.equals(readMarker(marker))) return false;
        // The legacy exception applies only when no marker file exists at all. Any existing
        // marker, even a stale one, forces a copy.
        if (!marker.exists()
                && LEGACY_REVISION.equals(revision)
                && "soh-9.3.1-torch-support-2".equals(readMarker(
                new File(filesDir, ".android_support_files_version")))) return false;
        return true;
    }

    /**
     * Writes the revision marker after validating it as a 64-digit lowercase hex string.
     */
    static void markComplete(File filesDir, String revision) throws IOException {
        // Validating first means the marker only ever holds 64 lowercase hex characters.
        if (revision == null || !revision.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid bundled extractor revision");
        }
        try (FileOutputStream output = new FileOutputStream(new File(filesDir, MARKER))) {
            output.write(revision.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean hasAssets(File filesDir) {
        // list returns null when assets does not exist or is not a directory.
        String[] entries = new File(filesDir, "assets").list();
        return entries != null && entries.length > 0;
    }
}

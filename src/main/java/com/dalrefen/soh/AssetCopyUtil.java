package com.dalrefen.soh;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for copying bundled assets and directory trees.
 */
public class AssetCopyUtil {

    /**
     * Synchronously copy an asset directory (recursively) to a destination path.
     */
    public static void copyAssetsToExternal(Context context, String srcPath, String dstPath) throws IOException {
        AssetManager assetManager = context.getAssets();
        // The listing is not checked here; a null result is reported by copyAssets as an
        // IOException.
        String[] files = assetManager.list(srcPath);
        // One 64 KiB buffer is shared by every file in the recursive copy instead of being
        // allocated per file.
        byte[] buffer = new byte[65536];  // 64 KiB buffer
        copyAssets(assetManager, srcPath, dstPath, files, buffer);
    }

    /**
     * Here files is the listing of srcPath, and destination paths mirror the source paths below
     * dstPath.
     */
    private static void copyAssets(AssetManager assetManager, String srcPath, String dstPath,
                                    String[] files, byte[] buffer) throws IOException {
        if (files == null) {
            throw new IOException("Unable to list bundled assets: " + srcPath);
        }

        for (String filename : files) {
            String srcRelPathName = srcPath + File.separator + filename;
            String dstRelPathName = dstPath + File.separator + filename;
            // AssetManager gives no directory flag, so only an entry with a non-empty listing is
            // treated as a directory. An entry whose listing is empty takes the file branch and is
            // opened as a file.
            String[] dirOrFile = assetManager.list(srcRelPathName);

            if (dirOrFile != null && dirOrFile.length > 0) {
                // Directory
                File dir = new File(dstRelPathName);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("Failed to create asset directory: " + dir.getAbsolutePath());
                    }
                }
                copyAssets(assetManager, srcRelPathName, dstRelPathName, dirOrFile, buffer);
            } else {
                // File; existing destinations are left untouched
                File out = new File(dstRelPathName);
                // An existing destination file is never rewritten, even if the bundled asset
                // differs, so a repeat call only fills in files that are missing. The file is
                // written beside out and renamed once whole, so a cut-off copy leaves no out.
                if (!out.exists()) {
                    File part = new File(dstRelPathName + ".part");
                    InputStream in = null;
                    OutputStream outStream = null;
                    try {
                        in = assetManager.open(srcRelPathName);
                        File parent = out.getParentFile();
                        // The directory branch creates nested directories, but the top-level
                        // dstPath may not exist yet, so the parent is created here as well.
                        if (parent != null && !parent.exists() && !parent.mkdirs()) {
                            throw new IOException("Failed to create asset parent directory: "
                                    + parent.getAbsolutePath());
                        }
                        outStream = new FileOutputStream(part);
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            outStream.write(buffer, 0, read);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (outStream != null) {
                            outStream.close();
                        }
                    }
                    if (!part.renameTo(out)) {
                        throw new IOException("Failed to move asset into place: " + out.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Recursively copy a directory tree with overwrite.
     */
    public static void copyDirectory(File src, File dst) throws IOException {
        // The target is created before the source is listed, so a failed listing can still leave
        // an empty target directory behind.
        if (!dst.exists() && !dst.mkdirs()) {
            throw new IOException("Failed to create target directory: " + dst.getAbsolutePath());
        }
        // listFiles returns null when src is not a directory or cannot be read.
        File[] list = src.listFiles();
        if (list == null) {
            throw new IOException("Failed to list source directory: " + src.getAbsolutePath());
        }
        for (File file : list) {
            File dstFile = new File(dst, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file, dstFile);
            } else {
                copyFile(file, dstFile);
            }
        }
    }

    /**
     * Recursively copy a directory tree without overwriting existing files.
     */
    public static void copyDirectoryNoOverwrite(File src, File dst) throws IOException {
        if (!dst.exists() && !dst.mkdirs()) {
            throw new IOException("Failed to create target directory: " + dst.getAbsolutePath());
        }
        File[] list = src.listFiles();
        if (list == null) {
            throw new IOException("Failed to list source directory: " + src.getAbsolutePath());
        }
        for (File file : list) {
            File dstFile = new File(dst, file.getName());
            if (file.isDirectory()) {
                copyDirectoryNoOverwrite(file, dstFile);
            } else {
                copyFileNoOverwrite(file, dstFile);
            }
        }
    }

    /**
     * Copy the contents of a directory without overwriting existing files, and do not recreate the source directory itself.
     */
    public static void copyDirectoryContentsNoOverwrite(File src, File dst) throws IOException {
        if (!dst.exists() && !dst.mkdirs()) {
            throw new IOException("Failed to create target directory: " + dst.getAbsolutePath());
        }
        File[] list = src.listFiles();
        if (list == null) {
            throw new IOException("Failed to list source directory: " + src.getAbsolutePath());
        }
        for (File file : list) {
            File dstFile = new File(dst, file.getName());
            if (file.isDirectory()) {
                // Subdirectories are recreated under dst by name. Files that already exist at any
                // depth are kept.
                copyDirectoryNoOverwrite(file, dstFile);
            } else {
                copyFileNoOverwrite(file, dstFile);
            }
        }
    }

    /**
     * Copy a single file, overwriting destination.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create target parent directory: " + parent.getAbsolutePath());
        }
        // The copy is written beside dst and renamed over it once whole, so dst is always fully
        // replaced and a cut-off copy leaves no truncated dst.
        File part = new File(dst.getPath() + ".part");
        try (InputStream is = new FileInputStream(src);
             OutputStream os = new FileOutputStream(part)) {
            byte[] buffer = new byte[1024 * 64];
            int length;
            // read returns -1 at end of stream and never returns 0 for a non-empty buffer, so the
            // loop stops only at end of stream.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
        if (!part.renameTo(dst)) {
            throw new IOException("Failed to move file into place: " + dst.getAbsolutePath());
        }
    }

    /**
     * Copy a single file only if the destination does not exist.
     */
    public static void copyFileNoOverwrite(File src, File dst) throws IOException {
        // Any existing entry at dst counts, including a directory, and causes the copy to be
        // skipped.
        if (dst.exists()) {
            return;
        }
        copyFile(src, dst);
    }
}

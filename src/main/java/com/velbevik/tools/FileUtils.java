package com.velbevik.tools;

import com.velbevik.dao.model.OfflineState;
import com.velbevik.download.CancelToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and file-name helpers.
 */
public final class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * The last path segment of a URL or path, without its query, with characters that are not
     * safe in a file name replaced by '_'. "https://x.org/a/logo.png?v=2" gives "logo.png"; null
     * gives "".
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String name = url;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * A new name for a picture taken or imported by the user, e.g. "local_<uuid>.jpg".
     */
    public static String newMediaFileName() {
        return "local_" + StringUtils.generateId() + ".jpg";
    }

    /**
     * An absolute or protocol-relative image address; a relative one is returned as it is.
     */
    public static String toImageUrl(String rawUrl) {
        if (StringUtils.isBlank(rawUrl)) {
            return "";
        }
        String url = rawUrl.trim();
        return url.startsWith("//") ? "https:" + url : url;
    }

    public static String toUri(String path) {
        return path.startsWith("file://") ? path : "file://" + path;
    }

    /**
     * Size in bytes of a file, or of everything under a directory; 0 when it does not exist.
     */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes a file, or a directory with everything under it.
     *
     * @return true when nothing is left
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies a file, or a directory with everything under it, into target (created as needed).
     */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(target, child.getName()));
                }
            }
            return;
        }
        try (InputStream in = new FileInputStream(source)) {
            copyStreamToFile(in, target.getAbsolutePath(), false);
        }
    }

    /**
     * Writes the stream to path, creating its folder, and closes the stream.
     */
    public static void copyStreamToFile(InputStream in, String path, boolean append) throws IOException {
        File target = new File(path);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(target, append)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Replaces the file's content with the text in UTF-8.
     */
    public static void writeFile(String path, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(StringUtils.nullToEmpty(content).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Extracts the zip into targetDir, stopping when the token is no longer active. Entries that
     * would land outside targetDir are skipped.
     *
     * @return true when every entry was extracted
     */
    public static boolean unzip(String zipPath, String targetDir, CancelToken cancelToken, OfflineState state) {
        File root = new File(targetDir);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (cancelToken != null && !cancelToken.isActive()) {
                    return false;
                }
                File target = new File(root, entry.getName());
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            ErrorLogger.log(e, false);
            return false;
        }
    }
}

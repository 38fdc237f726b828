package com.valdanor.pinduoduo.apm.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers shared by the apm code.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes a file, or a directory with everything under it. True when nothing is left.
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
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the text as UTF-8 over the file. True when all of it was written.
     */
    public static boolean writeFile(String content, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String readText(String path) {
        return readFile(path);
    }

    /** The whole file, or null when it can't be read. */
    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** An asset of the app as UTF-8 text, or null when there is none. */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeString(String content, File file) {
        return writeFile(content, file);
    }

    /** Writes the bytes over the file. True when all of them were written. */
    public static boolean writeBytes(byte[] content, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the file and returns the bytes copied, -1 when it fails. */
    public static long copy(File from, File to) {
        long length = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                length += read;
            }
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Paths of every file under the directory, subfolders included. */
    public static List<String> listFilePaths(File dir) {
        List<String> paths = new ArrayList<>();
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    paths.addAll(listFilePaths(child));
                } else {
                    paths.add(child.getPath());
                }
            }
        }
        return paths;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Takes a text file line by line and builds a result from it.
     */
    public interface LineHandler {
        void processLine(String line);

        Object getResult();

        String getResultString();
    }

    /** Decides which lines of a maps file are kept. */
    public interface PathFilter {
        boolean accept(String pathname);
    }

    /** A line handler that hands the lines on to a parser. */
    public interface MapsReader extends LineHandler {
        LineHandler getParser();
    }

    /** Hands on to the parser only the lines that the filter accepts. */
    public static class FilteredMapsReader implements MapsReader {
        private final PathFilter filter;
        private final LineHandler parser;

        public FilteredMapsReader(PathFilter filter, LineHandler parser) {
            this.filter = filter;
            this.parser = parser;
        }

        @Override
        public LineHandler getParser() {
            return parser;
        }

        @Override
        public void processLine(String line) {
            if (filter.accept(line)) {
                parser.processLine(line);
            }
        }

        @Override
        public Object getResult() {
            return parser.getResult();
        }

        @Override
        public String getResultString() {
            return parser.getResultString();
        }
    }

    /** Hands each line of the file to the handler. False when the file can't be read. */
    public static boolean readLines(String path, LineHandler handler) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                handler.processLine(line);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

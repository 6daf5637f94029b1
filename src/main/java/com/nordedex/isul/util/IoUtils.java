/*
 * Reads classpath resources and files into strings, and writes strings to files. All of this goes
 * through readStream and writeString, whose charset falls back to the platform default when null.
 * Writing first checks or prepares the target path in openForWrite. Try-with-resources in the
 * public methods closes the streams.
 */
package com.nordedex.isul.util;

import com.nordedex.isul.ISULException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class IoUtils {

    public static final int EOF = -1;
    public static final int BUFFER_SIZE = 8192;

    private IoUtils() {

    }

    /**
     * Class.getResourceAsStream resolves the path: a leading slash means the classpath root, and
     * no slash means relative to this package. I/O failures become an ISULException with
     * UNKNOWN_ERROR.
     */
    public static String readResource(String path) {
        try (InputStream is = IoUtils.class.getResourceAsStream(path)) {
            return readStream(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ISULException(
                ISULException.ExceptionCode.UNKNOWN_ERROR,
                "Load Script " + path + " Failed!", e);
        }
    }

    public static String readFile(File file, Charset charset) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            return readStream(is, charset);
        }
    }

    public static void writeFile(File file, String content, Charset charset) throws IOException {
        // The file is opened, and so truncated, before content is checked, so null content leaves
        // an existing file empty.
        try (OutputStream fos = openForWrite(file)) {
            writeString(content, fos, charset);
        }
    }

    private static void writeString(String content, OutputStream fos, Charset charset) throws IOException {
        if (content != null) {
            fos.write(content.getBytes(orDefaultCharset(charset)));
        }
    }

    private static String readStream(InputStream is, Charset charset) throws IOException {
        // Copies in 8192-char chunks until read returns -1. The reader is not closed here; the
        // caller's try-with-resources closes the stream.
        char[] buffer = new char[BUFFER_SIZE];
        try (StringWriter output = new StringWriter()) {
            InputStreamReader input = new InputStreamReader(is, orDefaultCharset(charset));
            int n;
            while (IoUtils.EOF != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
            return output.toString();
        }
    }

    private static FileOutputStream openForWrite(File file) throws IOException {
        Objects.requireNonNull(file, "file");
        if (file.exists()) {
            if (!file.isFile()) {
                throw new IllegalArgumentException("Parameter 'file' is not a file: " + file);
            }
            if (!file.canWrite()) {
                throw new IllegalArgumentException("Parameter 'file' is not writable: '" + file + "'");

            }
        } else {
            File parent = file.getParentFile();
            if (parent != null) {
                // mkdirs returns false when the directory already exists, so isDirectory tells
                // that case apart from a real failure.
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Cannot create directory '" + parent + "'.");
                }
            }
        }
        return new FileOutputStream(file);
    }

    private static Charset orDefaultCharset(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }
}

package com.nordedex.isul.util;

import com.nordedex.isul.ISULException;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.util.List;
import java.util.Objects;

/**
 * Static file and stream helpers. Callers own and close the streams they pass in, except the ones
 * opened here.
 */
public class  FileUtils {

    private static final Logger LOGGER =  LoggerFactory.getLogger(FileUtils.class.getName());

    private FileUtils() {
    }

    /**
     * The end-of-file (EOF).
     */
    public static final int EOF = -1;
    /**
     * The default buffer size ({@value}) to use in copy methods.
     */
    public static final int BUFFER_SIZE = 8192;


    /**
     * read a resource under current package into a String
     * @param path the resource location
     * @return the resource content
     */
    public static String readResourceAsString(String path) {
        // The path is resolved relative to this class's package unless it starts with "/".
        // IOException is rewrapped as an unchecked ISULException.
        try (InputStream in = FileUtils.class.getResourceAsStream(path)) {
            return readStream(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ISULException(ISULException.ExceptionCode.UNKNOWN_ERROR, "Load Script " + path + " Failed!", e);
        }
    }

    /**
     * read a file to a String
     * @param file the file
     * @param encoding the encoding used to encode the file
     * @return the String
     * @throws IOException
     */
    public static String readFile(File file, Charset encoding) throws IOException {
        // try-with-resources closes the file; readStream leaves its input open.
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in, encoding);
        }
    }

    /**
     * write a string to a file
     * @param file the output file
     * @param content the string
     * @param encoding the encoding used to encode the content
     * @throws IOException
     */
    public static void writeFile(File file, String content, Charset encoding) throws IOException {
        // An existing file is truncated, not appended to. Null content leaves an empty file
        // behind.
        try (OutputStream out = openForWriting(file)) {
            writeString(content, out, encoding);
        }
    }


    /**
     * Write chars from a {@link String} to bytes on an {@link OutputStream} using the specified character
     * encoding.
     * <p>
     * This method uses {@link String#getBytes(Charset)}.
     * </p>
     * {@link OutputStream} is not flushed.
     *
     * @param data         the {@link String} to write, null ignored
     * @param output       the {@link OutputStream} to write to
     * @param charset      the requested charset, null means platform default
     * @throws IOException if an I/O error occurs
     */
    private static void writeString(final String data, final OutputStream output,
                                   final Charset charset)
            throws IOException {
        if (data != null) {
            output.write(data.getBytes(orDefaultCharset(charset)));
        }
    }

    /**
     * Reads the whole stream into a String.
     *
     * @param input      the {@link InputStream} to read from
     * @param encoding   the charset to decode with, null means platform default
     * @return the requested String
     * @throws IOException if an I/O error occurs
     */
    private static String readStream(final InputStream input,
                                    final Charset encoding) throws IOException {
        // Only the StringWriter is closed here; the input stream stays open for the caller.
        try (
                final StringWriter sw = new StringWriter()
        ) {
            final InputStreamReader inReader = new InputStreamReader(input,
                    orDefaultCharset(encoding));

            char[] buffer = new char[BUFFER_SIZE];
            // read may return fewer chars than the buffer holds, so only the first n are copied
            // each pass.
            for (int n; EOF != (n = inReader.read(buffer)); ) {
                sw.write(buffer, 0, n);
            }
            return sw.toString();
        }
    }


    /**
     * Opens a {@link FileOutputStream} for the specified file, checking and
     * creating the parent directory if it does not exist.
     * <p>
     * At the end of the method either the stream will be successfully opened,
     * or an exception will have been thrown.
     * <p>
     * The parent directory will be created if it does not exist.
     * The file will be created if it does not exist.
     * An exception is thrown if the file object exists but is a directory.
     * An exception is thrown if the file object exists but cannot be written to.
     * An exception is thrown if the parent directory cannot be created.
     *
     * @param file  the file to open for output, must not be {@code null}
     * @return a new {@link FileOutputStream} for the specified file
     * @throws IllegalArgumentException if the file object is not a file
     * @throws IllegalArgumentException if the file cannot be written to
     * @throws IOException if a parent directory needs creating but that fails
     */
    private static FileOutputStream openForWriting(File file) throws IOException {
        // Existing paths are checked first, so a directory or read-only file fails with a clear
        // message instead of FileOutputStream's FileNotFoundException.
        Objects.requireNonNull(file, "file");
        if (file.exists()) {
            if (file.isFile() == false) {
                throw new IllegalArgumentException("Parameter 'file' is not a file: " + file);
            }
            if (file.canWrite() == false) {
                throw new IllegalArgumentException("Parameter 'file' is not writable: '" + file + "'");
            }
        } else {
            final File parent = file.getParentFile();
            if (parent != null) {
                // mkdirs returns false when the directory already exists. The isDirectory check
                // tells that case apart from a real failure, including when another process
                // created it first.
                if (!parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Cannot create directory '" + parent + "'.");
                }
            }
        }
        return new FileOutputStream(file);
    }

    /**
     * If the specified charset is {@code null}, the platform default Charset is
     * returned, otherwise the given charset is returned.
     * See {@link Charset#defaultCharset()}
     *
     * @param charset
     *            a charset or null
     * @return the given Charset or the platform default Charset
     */
    private static Charset orDefaultCharset(final Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

    /**
     * Opens the file to all local users. Failures on macOS and Linux are only logged, and other
     * platforms are left untouched.
     */
    public static void grantUsersAccess(final File file) throws IOException {
        if(MachineId.isMac()||MachineId.isLinux()) {
            // false means everyone, not only the owner.
            boolean readSuccess = file.setReadable(true, false);
            boolean writeSuccess = file.setWritable(true, false);
            // The file must have a parent directory. Execute on the parent lets other users
            // traverse into it.
            boolean executeSuccess = file.getParentFile().setExecutable(true, false);

            if(!readSuccess || !writeSuccess) {
                LOGGER.warn("Attempted to set read and write access on the license file for all users but it failed");
            }

            if(!executeSuccess) {
                LOGGER.warn("Attempted to set executable privileges on the parent directory for all users but it failed");
            }
        } else if(MachineId.isWindows()) {
            Path path = file.toPath();
            AclFileAttributeView aclAttributeView = Files.getFileAttributeView(path, AclFileAttributeView.class);

            List<AclEntry> aclList = aclAttributeView.getAcl();
            // Throws UserPrincipalNotFoundException when no group named "Users" exists.
            GroupPrincipal usersGroup = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName("Users");
            AclEntry.Builder aclBuilder = AclEntry.newBuilder();
            aclBuilder.setType(AclEntryType.ALLOW);
            aclBuilder.setPrincipal(usersGroup);

            // Includes WRITE_ACL and WRITE_OWNER, so group members can also change the file's
            // permissions and owner.
            aclBuilder.setPermissions(AclEntryPermission.READ_DATA,
                    AclEntryPermission.WRITE_DATA,
                    AclEntryPermission.APPEND_DATA,
                    AclEntryPermission.READ_NAMED_ATTRS,
                    AclEntryPermission.WRITE_NAMED_ATTRS,
                    AclEntryPermission.EXECUTE,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.WRITE_ATTRIBUTES,
                    AclEntryPermission.DELETE,
                    AclEntryPermission.DELETE_CHILD,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.WRITE_ACL,
                    AclEntryPermission.WRITE_OWNER,
                    AclEntryPermission.SYNCHRONIZE);

            //the entry needs to be added at the top of the list to override any existing permissions
            aclList.add(0, aclBuilder.build());
            // setAcl replaces the entire list; existing entries survive only because the list from
            // getAcl is written back.
            aclAttributeView.setAcl(aclList);
        }
    }
}

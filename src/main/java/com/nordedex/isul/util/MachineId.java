/*
 * Derives a per-machine identifier by running an operating-system command and parsing its text
 * output: system_profiler on macOS; a PowerShell disk query, wmic or the registry on Windows; and
 * /etc/machine-id on Linux. Every command goes through runCommandWithTimeout, which drains stdout
 * and stderr on two threads and kills the process after the timeout. getMachineId picks the branch
 * from OS flags computed once at class load and caches the result in a static field.
 */
package com.nordedex.isul.util;

import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MachineId {
    private static final Logger log = LoggerFactory.getLogger(MachineId.class.getName());

    /**
     * Computed once from the os.name property when the class loads, and never refreshed.
     */
    private static boolean windowsOs = System.getProperty("os.name").startsWith("Windows");
    private static boolean macOs = System.getProperty("os.name").startsWith("Mac OS");
    private static boolean linuxOs = System.getProperty("os.name").startsWith("Linux");
    private static long COMMAND_TIMEOUT_MS = 10000;
    /**
     * Static cache shared by every caller of getMachineId.
     */
    private static String machineId = null;


    public static boolean isMac() {
        return macOs;
    }

    public static boolean isWindows() {
        return windowsOs;
    }

    public static boolean isLinux() {
        return linuxOs;
    }


    /**
     * Runs with the default 10-second timeout and discards the output; failures still surface as
     * IllegalStateException.
     */
    public static void runCommand(String... command) {
        runCommandWithTimeout(COMMAND_TIMEOUT_MS, command);
    }

    public static String runCommandWithTimeout(long timeout, String... command) {
        String returnValue;
        try {
            Process process = new ProcessBuilder(command).start();
            InputStream inputStream = process.getInputStream();
            InputStream errorStream = process.getErrorStream();

            StringBuffer buffer = new StringBuffer();

            // Both streams are read at the same time, so a command cannot stall on a full pipe
            // buffer. StringBuffer keeps the appends thread-safe.
            ExecutorService execService = Executors.newFixedThreadPool(2);
            execService.execute(() -> drainStream(buffer, inputStream));
            // stderr is drained so the command cannot block, but it is not part of the output
            execService.execute(() -> drainStream(new StringBuffer(), errorStream));

            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                execService.shutdownNow();
                // The IllegalStateException thrown here is caught below and wrapped in another
                // one, so callers see it as the cause.
                throw new IllegalStateException("Command:" + String.join(" ", command) + " Cannot exit properly, output:" + buffer);
            }
            // Waits for the drain threads to finish, so the buffer holds the complete output
            // before it is read.
            shutdownAndWait(execService);

            returnValue = buffer.toString();

        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
       return returnValue;
    }


    public static String getMachineId() {
        if (machineId == null) {
            String id = null;

            try {

                if (isMac()) {
                    id = readMacUuid();
                } else if (isWindows()) {
                    id = windowsMachineId();
                } else if (isLinux()) {
                    id = linuxMachineId();
                } else {
                    log.info("Only windows, linux and mac operating systems are supported for getting machine identifier. Returning null");
                }

                // A null id, from an unsupported OS or from nothing found, leaves the cache unset,
                // so the next call runs the commands again.
                machineId = id;

            } catch (Exception ex) {
                log.error("Failed to generate machine ID due to: " + ex.getMessage(), ex);
                // Any exception, such as a command timeout, caches None, and later calls return it
                // without retrying.
                machineId = "None";
            }
        }
        return machineId;
    }

    private static String runCommandDefaultTimeout(String... command) {
        return runCommandWithTimeout(COMMAND_TIMEOUT_MS, command);
    }

    private static String linuxMachineId() {
        // The output ends with the newline added by drainStream; trim removes it along with any
        // other surrounding whitespace.
        String id = runCommandDefaultTimeout("cat", "/etc/machine-id");

        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        return id.trim();
    }

    private static String windowsMachineId() {
        // Tries the system disk id first, then the motherboard UUID, then the registry machine GUID.
        // A command that fails or times out moves on to the next one.
        String id = null;
        try {
            id = readSystemDiskId();
        } catch (IllegalStateException e) {
            log.info("Could not read the system disk id: " + e.getMessage());
        }
        if (id == null) {
            try {
                id = readWmicUuid();
            } catch (IllegalStateException e) {
                log.info("Could not read the motherboard uuid: " + e.getMessage());
            }
        }
        if (id == null) {
            // Unlike the two calls above, exceptions here are not caught and reach getMachineId.
            id = readRegistryGuid();
        }
        return id;
    }

    private static String readRegistryGuid() {
        String guid = null;
        String output = runCommandDefaultTimeout("REG", "QUERY", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");

        if(output == null) {
            return null;
        }

        // Captures the rest of the MachineGuid line after REG_SZ. The \n anchor matches because
        // drainStream ends every line with \n.
        Pattern p = Pattern.compile("MachineGuid\\s*REG_SZ\\s*(.*)\\n");
        Matcher matcher = p.matcher(output);

        if (matcher.find()) {
            guid = matcher.group(1);
            if(guid != null) {
                guid = guid.trim();
            }
        }

        if (guid == null || guid.isEmpty()) {
            log.info("Could not get a machine guid");
            return null;
        }

        return guid;
    }

    private static String readWmicUuid() {
        String guid = null;
        String output = runCommandDefaultTimeout("wmic", "csproduct", "get", "UUID");

        if(output == null) {
            return null;
        }

        // wmic prints a UUID header with the value on a later line. \s* consumes the header's
        // trailing spaces and line breaks, so group 1 is the first non-blank line after it.
        Pattern p = Pattern.compile("UUID\\s*(.*)\\n");
        Matcher matcher = p.matcher(output);

        if (matcher.find()) {
            guid = matcher.group(1);
            if(guid != null) {
                guid = guid.trim();
            }
        }

        // Placeholder values are rejected, so windowsMachineId falls back to the registry.
        if (guid == null || guid.isEmpty() || isPlaceholderUuid(guid)) {
            log.info("Could not get a nice motherboard uuid");
            return null;
        }

        return guid;
    }

    private static boolean isPlaceholderUuid(String uuid) {
        // True when the UUID consists only of its first character, '0', '-' and 'F'
        List<Character> placeholderChars = Arrays.asList(uuid.charAt(0), '0', '-', 'F');
        // For example, all-0 and all-F values match, and so does
        // 11111111-1111-1111-1111-111111111111, because 1 is its first character.
        return uuid.chars().mapToObj(i -> ((char)i)).allMatch(c -> placeholderChars.contains(c));
    }


    private static String readSystemDiskId() {
        String id = null;

        // The do-while with --retries >= 0 makes up to six queries: one initial call, then one
        // more as retries counts 4, 3, 2, 1 and 0. An exception from a query ends the loop at once
        // instead of retrying.
        int retries = 5;
        do {
            id = queryDiskSerial();

        } while (id == null && --retries >= 0);

        return id;
    }

    private static String queryDiskSerial() {
        StringBuilder sb = new StringBuilder();
        // Joins serial number, manufacturer and model of the system disk reported by PowerShell
        String output = runCommandDefaultTimeout("powershell.exe", "(Get-Disk | where {$_.IsSystem -ceq 'True'} | Format-List -Property SerialNumber,Manufacturer,Model)");

        if(output == null) {
            return null;
        }

        // Captures each value after a colon up to the line end and joins them with no separator.
        // For example, SerialNumber : SN00042, an empty Manufacturer and Model : ModelX give
        // SN00042ModelX.
        Pattern p = Pattern.compile(": ?(.*)\\n");
        Matcher matcher = p.matcher(output);

        while (matcher.find()) {
            if(matcher.group(1) != null) {
                sb.append(matcher.group(1));
            }
        }

        String id = sb.toString();

        // Fewer than 10 characters counts as no usable id, which makes readSystemDiskId retry.
        if (id.length() < 10) {
            log.info("Could not get a nice id for system hdd, was: " + id);
            return null;
        }

        return id;
    }

    private static String readMacUuid() {
        String output = runCommandDefaultTimeout("system_profiler", "SPHardwareDataType");

        if(output == null) {
            return null;
        }

        // Takes the rest of the Hardware UUID line; a missing line and a blank value both give
        // null.
        Pattern p = Pattern.compile("Hardware UUID: ?(.*)\\n");
        Matcher matcher = p.matcher(output);

        if (matcher.find()) {
            String id = matcher.group(1);
            if (id == null || id.trim().isEmpty()) {
                log.info("Could not get a uuid");
                return null;
            }
            return id.trim();
        }
        else {
            log.info("Could not get a uuid");
            return null;
        }
    }

    private static void drainStream(StringBuffer output, InputStream stream) {
        // Decodes with the platform default charset, and ends each line with \n even when the
        // command wrote \r\n; the parsing patterns rely on this.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                output.append(line+"\n");
            }
        } catch (IOException e) {
            log.error("Read command execution output error", e);
        }
    }

    private static void shutdownAndWait(ExecutorService execService) {
        // Two-phase shutdown: up to 60 seconds for running drains, then an interrupt and another
        // 60 seconds. An interrupt while waiting is restored on the current thread.
        execService.shutdown();
        try {
            if (!execService.awaitTermination(60, TimeUnit.SECONDS)) {
                execService.shutdownNow();
                if (!execService.awaitTermination(60, TimeUnit.SECONDS))
                    log.error("ExecutorService did not terminate");
            }
        } catch (InterruptedException ie) {
            execService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

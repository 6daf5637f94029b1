/*
 * Collects host details for a node (computer, user and OS names, MAC and IP addresses, CPU
 * architecture, a machine ID and a fingerprint) and serves them through HostInfo. Each public
 * getter runs the matching protected query method on first call and caches the result in a field,
 * so a subclass can override one query to change one value. The architecture string is resolved
 * once per class load and shared by all instances. The fingerprint is a SHA-1 hex of the first
 * sorted MAC address, and matchesFingerprint accepts a fingerprint built from any current MAC.
 */
package com.nordedex.isul.impl;

import com.nordedex.isul.HostInfo;
import com.nordedex.isul.ISULException;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;
import com.nordedex.isul.util.MachineId;
import com.nordedex.isul.util.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class HostInfoProvider implements HostInfo {
    private static final Logger logger = LoggerFactory.getLogger(HostInfoProvider.class.getName());

    /**
     * Resolved once when the class loads; on a Mac this may start sysctl and uname and wait up to
     * 5 seconds for each.
     */
    private static final String architecture = detectArchitecture();

    private final static String BITS_64 = "64";
    private final static String BITS_32 = "32";

    /**
     * Each of these caches a query result and null means not yet queried, so a query that returns
     * null (for example a missing system property) runs again on the next call, while an empty
     * string or empty array is kept.
     */
    private String computerName;
    private String userName;
    private String osName;
    private String osVersion;
    private String fingerprint;
    private String hardwareId;
    private String[] macAddresses;
    private String[] ipAddresses;
    private String[] archInfo;
    private String[] archDetails;
    private String extraData;
    private String extraInfo;

    public HostInfoProvider(){
    }

    @Override
    public String getComputerName() {
        if (this.computerName == null){
            this.computerName = queryComputerName();
        }
        return this.computerName;
    }

    @Override
    public String getUserName() {
        if (this.userName == null){
            this.userName = queryUserName();
        }
        return this.userName;
    }

    @Override
    public String getOsName() {
        if (this.osName == null){
            this.osName = queryOsName();
        }
        return this.osName;
    }

    @Override
    public String getOsVersion() {
        if (this.osVersion == null){
            this.osVersion = queryOsVersion();
        }
        return this.osVersion;
    }

    @Override
    public String getNodeFingerprint() {
        if (this.fingerprint == null){
            this.fingerprint = queryFingerprint();
        }
        return this.fingerprint;
    }

    @Override
    public String getExtraInfo() {
        if (this.extraInfo == null){
            this.extraInfo = queryExtraInfo();
        }
        return this.extraInfo;
    }

    @Override
    public boolean matchesFingerprint(String fingerprint) {
        // Hashing every MAC rather than only the first lets a fingerprint still match when another
        // interface now sorts ahead of the one it was built from; an empty or failed MAC query
        // gives false here instead of the exception queryFingerprint throws.
        String[] macAddresses = getMacAddresses();
        if(macAddresses == null || macAddresses.length == 0) {
            logger.error("GetNodeFingerprint Error Because of the empty MacAddress");
            return false;
        }

        for (String macAddress : macAddresses) {
            String fp = this.sha1Hex(macAddress);
            boolean match = fp.equals(fingerprint);
            if (match) {
                return true;
            }
        }
        return false;
    }


    /**
     * BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0A gives 39
     * hex digits instead of 40; queryFingerprint and matchesFingerprint both use this method, so
     * their values stay comparable.
     */
    private String sha1Hex(String mac) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] messageDigest = md.digest(mac.getBytes(StandardCharsets.UTF_8));
            BigInteger no = new BigInteger(1, messageDigest);
            return no.toString(16);
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide, so this branch is not
            // expected in practice.
            throw new ISULException(ISULException.ExceptionCode.UNKNOWN_ERROR, "GetNodeFingerprint Error: " + e.getMessage());
        }
    }

    @Override
    public String getHardwareId() {
        if (this.hardwareId == null){
            this.hardwareId = queryHardwareId();
        }
        return this.hardwareId;
    }

    @Override
    public String[] getMacAddresses() {
        if (this.macAddresses == null){
            this.macAddresses = queryMacAddresses();
        }
        return this.macAddresses;
    }

    @Override
    public String[] getIpAddresses() {
        if (this.ipAddresses == null){
            this.ipAddresses = queryIpAddresses();
        }
        return this.ipAddresses;
    }

    @Override
    public String[] getArchInfo() {
        if (this.archInfo == null){
            this.archInfo = queryArchInfo();
        }
        return this.archInfo;
    }

    @Override
    public String[] getArchDetails() {
        if (this.archDetails == null){
            this.archDetails = queryArchDetails();
        }
        return this.archDetails;
    }

    @Override
    public String getExtraData() {
        if (this.extraData == null){
            this.extraData = queryExtraData();
        }
        return this.extraData;
    }

    private static String getArchitecture() {
            return architecture;
    }

    /**
     * Macs go through the shell probe so the native machine type and translation are visible;
     * elsewhere the JVM's os.arch is used.
     */
    private static String detectArchitecture() {
        String architecture;
        if (MachineId.isMac()) {
            architecture = detectMacArchitecture();
        } else {
            architecture = readOsArch();
        }
        return architecture;
    }

    private static String readOsArch() {
        String architecture = System.getProperty("os.arch");
        // When os.arch on Windows names neither width (for example "x86" from a 32-bit JVM),
        // PROCESSOR_ARCHITEW6432, which Windows sets for 32-bit processes on a 64-bit system,
        // supplies the native type, e.g. "AMD64" becomes "amd64".
        if (!architecture.contains(BITS_64) && !architecture.contains(BITS_32) && MachineId.isWindows()) {
            String wowArchitecture = System.getenv("PROCESSOR_ARCHITEW6432");
            if (wowArchitecture != null) {
                architecture = wowArchitecture.toLowerCase();
            }
        }
        return architecture;
    }

    // Reads the native machine type via uname, marking it when the process runs translated; falls back to os.arch.
    private static String detectMacArchitecture() {
        String native_architecture = null;
        final int waiting_time = 5;
        boolean arch_translated = false;
        try {
            // -n prints only the value and -i ignores an unknown key; a value of "1" means the
            // process runs translated.
            Process sysctl_process = new ProcessBuilder("sysctl",
                    "-in",
                    "sysctl.proc_translated")
                    .start();
            // uname runs only when sysctl finished within 5 seconds with exit code 0, and
            // exitValue is read only after waitFor returned true; otherwise control falls through
            // to the fallback in finally.
            if (sysctl_process.waitFor(waiting_time, TimeUnit.SECONDS) && sysctl_process.exitValue() == 0) {
                Scanner scanner = new Scanner(sysctl_process.getInputStream());
                if (scanner.hasNextLine()) {
                    arch_translated = scanner.nextLine().equals("1");
                }
                scanner.close();
                Process uname_process = new ProcessBuilder("uname",
                        "-m")
                        .start();
                if (uname_process.waitFor(waiting_time, TimeUnit.SECONDS) && uname_process.exitValue() == 0) {
                    scanner = new Scanner(uname_process.getInputStream());
                    if (scanner.hasNextLine()) {
                        native_architecture = scanner.nextLine();
                    }
                    scanner.close();
                }
            }
            // For example, uname output "x86_64" with proc_translated 1 gives "x86_64_translated".
            if(native_architecture != null && arch_translated) {
                native_architecture += "_translated";
            }
        } catch (IOException | InterruptedException | IllegalThreadStateException e) {
            logger.error("Cannot get architecture for Mac using sysctl/uname command in shell", e);
        } finally {
            // Runs on every path including exceptions, so the method never returns null; the "
            // (os.arch)" suffix marks a value taken from the JVM property, e.g. "aarch64
            // (os.arch)".
            if(native_architecture == null){
                native_architecture = System.getProperty("os.arch") + " (os.arch)";
            }
        }
        return native_architecture;
    }


    /**
     * Skips interfaces that are down, loopback or virtual sub-interfaces; one whose state cannot
     * be read counts as unusable instead of aborting the whole scan.
     */
    private static boolean isUsableInterface(NetworkInterface n){
        try {
            return n != null
                    && n.isUp()
                    && !n.isLoopback()
                    && !n.isVirtual();
        } catch (SocketException e) {
            return false;
        }
    }

    protected String queryComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("Cannot retrieve the computer name", e);
            // The empty string gets cached by getComputerName, so a failed lookup is not retried
            // for this instance.
            return "";
        }
    }

    protected String queryUserName() {
        try {
            return System.getProperty("user.name");
        } catch (SecurityException e){
            logger.error("Cannot retrieve the user name", e);
            return "";
        }
    }

    protected String queryOsName() {
        try {
            return System.getProperty("os.name");
        } catch (SecurityException e){
            logger.error("Cannot retrieve the os name", e);
            return "";
        }
    }

    protected String queryOsVersion() {
        try {
            return System.getProperty("os.version");
        } catch (SecurityException e){
            logger.error("Cannot retrieve the os version", e);
            return "";
        }
    }

    protected String queryFingerprint() {
        // Uses index 0 of the sorted MAC list, so the result does not depend on interface
        // enumeration order; when no MAC is found the exception leaves the fingerprint field null,
        // so the next call queries again.
        String[] nodeInfo = getMacAddresses();
        if(nodeInfo != null && nodeInfo.length != 0) {
            return this.sha1Hex(nodeInfo[0]);
        }
        throw new ISULException(ISULException.ExceptionCode.UNKNOWN_ERROR, "GetNodeFingerprint Error Because of the empty MacAddress");
    }

    protected String queryHardwareId() {
        return MachineId.getMachineId();
    }

    protected String[] queryMacAddresses() {
        try {
            List<String> list = new ArrayList<>();
            Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnum.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
                if(! isUsableInterface(networkInterface)){
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                // Interfaces without a hardware address are skipped.
                if (address != null) {
                    String[] strings = new String[address.length];
                    // %02X prints each byte as two upper-case hex digits and treats negative bytes
                    // as unsigned, so the bytes {0x0A, -1} become "0A:FF".
                    for (int i = 0; i < address.length; i++) {
                        strings[i] = String.format("%02X", address[i]);
                    }
                    list.add(String.join(":", strings));
                }
            }

            // Sorting as strings makes the order, and so the first entry used by queryFingerprint,
            // the same between runs, e.g. "0A:..." before "1B:...".
            Collections.sort(list);
            logger.info("The MAC Addresses are: " + list);
            return list.toArray(new String[0]);
        } catch (SocketException e) {
            logger.error("Get Mac Addresses Error", e);
        }
        // A failed scan yields an empty array, which getMacAddresses caches, so the interfaces are
        // not scanned again and queryFingerprint then throws.
        return new String[0];
    }

    protected String[] queryIpAddresses() {
        try {
            List<String> list = new ArrayList<>();
                // Holds at most the local host's single address, not one entry per interface.
                list.add(InetAddress.getLocalHost().getHostAddress());
            return list.toArray(new String[0]);
        } catch (UnknownHostException e){
            logger.error("Get Ip Addresses Error", e);
        }
        return new String[0];
    }

    /**
     * Index 0 is the architecture string and index 1 the bitness; LicenseConfiguration reads them by
     * index. "x86_64" and "aarch64 (os.arch)" give "64", while "x86" gives "Unknown".
     */
    protected String[] queryArchInfo() {
        String arch = getArchitecture();
        String bits = "Unknown";
        if(StringUtils.contains(arch, BITS_64)) {
            bits = BITS_64;
        } else if(StringUtils.contains(arch, BITS_32)) {
            bits = BITS_32;
        }
        return new String[]{ arch, bits };
    }

    protected String[] queryArchDetails() {
        // Returns a new array with the same contents as queryArchInfo, cached separately in
        // archDetails.
        return queryArchInfo();
    }

    /**
     * Empty by default; subclasses may override these hooks, and an empty string is cached like
     * any other result.
     */
    protected String queryExtraData() {
        return "";
    }

    protected String queryExtraInfo() {
        return "";
    }

}

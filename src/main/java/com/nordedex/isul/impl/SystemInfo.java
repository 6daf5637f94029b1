/*
 * Gathers facts about the host for the HostInfo interface: host name, user, OS name and version,
 * MAC and IP addresses, CPU architecture, a hardware id and a SHA-1 node fingerprint. Each getter
 * fills its own instance field from a protected compute method on the first call and returns that
 * field afterwards, so a subclass can change any value by overriding its compute method. The
 * architecture is read once per class load into a static field, from sysctl and uname on Mac and
 * from os.arch elsewhere. The fingerprint and its check both use the sorted MAC list built by
 * computeMacAddresses.
 */
package com.nordedex.isul.impl;

import com.nordedex.isul.ISULException;
import com.nordedex.isul.HostInfo;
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

/**
 * A null field means the value is not yet computed, so a compute method that returns null (for
 * example an unset System property) runs again on every call. The empty-string and empty-array
 * fallbacks are non-null and stay cached. Array getters return the cached array itself, so a
 * caller's change to it is seen by later calls.
 */
public class SystemInfo implements HostInfo {
    /**
     * Static fields initialize in declaration order, so LOG is already set when
     * detectMacArchitecture logs while arch is being initialized.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SystemInfo.class.getName());

    /**
     * The system architecture, detected once when the class is loaded.
     */
    private static final String arch = detectArchitecture();

    /**
     * These are compile-time constants, so readOsArch can use them during class initialization
     * even though they are declared after arch.
     */
    private static final String BITS_64 = "64";
    private static final String BITS_32 = "32";
    private String computerName;
    private String userName;
    private String osName;
    private String osVersion;
    private String nodeFingerprint;
    private String machineId;
    private String[] macAddresses;
    private String[] ipAddresses;
    private String[] architectures;
    private String[] architectureInfo;
    private String vendor;
    private String extraInfo;

    @Override
    public String getComputerName() {
        if (computerName == null) {
            computerName = computeComputerName();
        }
        return computerName;
    }

    @Override
    public String getUserName() {
        if (userName == null) {
            userName = computeUserName();
        }
        return userName;
    }

    @Override
    public String getOsName() {
        if (osName == null) {
            osName = computeOsName();
        }
        return osName;
    }

    @Override
    public String getOsVersion() {
        if (osVersion == null) {
            osVersion = computeOsVersion();
        }
        return osVersion;
    }

    @Override
    public String getNodeFingerprint() {
        if (this.nodeFingerprint == null) {
            this.nodeFingerprint = computeNodeFingerprint();
        }
        return this.nodeFingerprint;
    }

    @Override
    public String getExtraInfo() {
        if (extraInfo == null) {
            extraInfo = computeExtraInfo();
        }
        return extraInfo;
    }

    @Override
    public boolean matchesFingerprint(String fingerprint) {
        String[] macs = getMacAddresses();
        if (macs == null || macs.length == 0) {
            LOG.warn("GetNodeFingerprint Error Because of the empty MacAddress");
            return false;
        }
        for (String mac : macs) {
            if (sha1Hex(mac).equals(fingerprint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The digest is read as a positive BigInteger and printed in base 16, so leading zero digits
     * are dropped. A digest whose first byte is 0x0f gives 39 lowercase hex characters instead of
     * 40.
     */
    private String sha1Hex(String value) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new ISULException(ISULException.ExceptionCode.UNKNOWN_ERROR, "GetNodeFingerprint Error: " + e.getMessage());
        }
    }

    @Override
    public String getHardwareId() {
        if (machineId == null) {
            machineId = computeMachineId();
        }
        return machineId;
    }

    @Override
    public String[] getMacAddresses() {
        if (macAddresses == null) {
            macAddresses = computeMacAddresses();
        }
        return macAddresses;
    }

    @Override
    public String[] getIpAddresses() {
        if (ipAddresses == null) {
            ipAddresses = computeIpAddresses();
        }
        return ipAddresses;
    }

    @Override
    public String[] getArchInfo() {
        if (architectures == null) {
            architectures = computeArchitectures();
        }
        return architectures;
    }

    @Override
    public String[] getArchDetails() {
        if (architectureInfo == null) {
            architectureInfo = computeArchitectureInfo();
        }
        return architectureInfo;
    }

    /**
     * This is backed by the vendor field and computeVendor, not by extraInfo.
     */
    @Override
    public String getExtraData() {
        if (vendor == null) {
            vendor = computeVendor();
        }
        return vendor;
    }

    private static String getArch() {
        return arch;
    }

    private static String detectArchitecture() {
        String arch;

        if (MachineId.isMac()) {
            arch = detectMacArchitecture();
        } else {
            arch = readOsArch();
        }

        return arch;
    }

    private static String readOsArch() {
        final String osArch = System.getProperty("os.arch");

        // For example, os.arch x86 on Windows contains neither 64 nor 32, so
        // PROCESSOR_ARCHITEW6432 is read and a value of AMD64 becomes amd64. If that variable is
        // unset, x86 is kept.
        if (!osArch.contains(BITS_64) && !osArch.contains(BITS_32) && MachineId.isWindows()) {
            // On Windows, fall back to the WOW64 architecture variable.
            final String archWow64 = System.getenv("PROCESSOR_ARCHITEW6432");
            if (archWow64 != null) {
                return archWow64.toLowerCase();
            }
        }

        return osArch;
    }

    /**
     * Detects the Mac architecture via uname, marking it when running under translation.
     */
    private static String detectMacArchitecture() {
        // Both commands get a five-second wait. uname runs only after sysctl finishes in time with
        // exit code 0, so a failing sysctl leads straight to the os.arch fallback.
        String archDetected = null;
        boolean translated = false;
        final long detectArchitectureTimeoutInSeconds = 5L;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("sysctl", "-in", "sysctl.proc_translated");
            final Process sysctlProcess = processBuilder.start();
            final boolean completedWithinTimeout = sysctlProcess.waitFor(detectArchitectureTimeoutInSeconds, TimeUnit.SECONDS);
            if (completedWithinTimeout) {
                if (sysctlProcess.exitValue() == 0) { // command ran successfully
                    final Scanner scanner = new Scanner(sysctlProcess.getInputStream());
                    if (scanner.hasNextLine()) {
                        translated = scanner.nextLine().equals("1");
                    }
                    scanner.close();

                    processBuilder = new ProcessBuilder("uname", "-m");
                    final Process unameProcess = processBuilder.start();
                    final boolean unameCompletedWithinTimeout = unameProcess.waitFor(detectArchitectureTimeoutInSeconds, TimeUnit.SECONDS);
                    // The && keeps exitValue from being called on a process that is still running,
                    // which would throw IllegalThreadStateException.
                    if (unameCompletedWithinTimeout && unameProcess.exitValue() == 0) {
                        final Scanner unameScanner = new Scanner(unameProcess.getInputStream());
                        if (unameScanner.hasNextLine()) {
                            archDetected = unameScanner.nextLine();
                        }
                        unameScanner.close();
                    }
                }
            }
            // For example, uname printing x86_64 after sysctl printed 1 gives x86_64_translated.
            if (archDetected != null && translated) {
                archDetected += "_translated";
            }
        } catch (IOException | InterruptedException | IllegalThreadStateException e) {
            LOG.error("Cannot get architecture for Mac using sysctl/uname command in shell", e);
        } finally {
            // The fallback sits in finally, so it covers a timeout, a non-zero exit and a caught
            // exception alike. Its suffix, as in aarch64 (os.arch), shows where the value came
            // from.
            if (archDetected == null) {
                archDetected = System.getProperty("os.arch") + " (os.arch)";
            }
        }

        return archDetected;
    }

    /**
     * Interfaces that are down, loopback or virtual subinterfaces are skipped. A SocketException
     * while checking counts as unusable instead of ending the scan.
     */
    private static boolean isUsableInterface(NetworkInterface ni) {
        try {
            return ni != null && ni.isUp() && !ni.isLoopback() && !ni.isVirtual();
        } catch (SocketException e) {
            return false;
        }
    }


    /**
     * The empty-string fallback is cached by the getter, so a failed lookup is not retried.
     */
    protected String computeComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.error("Cannot retrieve the computer name", e);
            return "";
        }
    }

    protected String computeUserName() {
        try {
            return System.getProperty("user.name");
        } catch (SecurityException e) {
            LOG.error("Cannot retrieve the user name", e);
            return "";
        }
    }

    protected String computeOsName() {
        try {
            return System.getProperty("os.name");
        } catch (SecurityException e) {
            LOG.error("Cannot retrieve the os name", e);
            return "";
        }
    }

    protected String computeOsVersion() {
        try {
            return System.getProperty("os.version");
        } catch (SecurityException e) {
            LOG.error("Cannot retrieve the os version", e);
            return "";
        }
    }

    protected String computeNodeFingerprint() {
        // After sorting, the first entry is the lowest usable MAC. The fingerprint changes if an
        // adapter with a lower address comes up or goes down. An empty list throws here, while
        // matchesFingerprint returns false.
        String[] macAddresses = this.getMacAddresses();

        if (macAddresses == null || macAddresses.length == 0) {
            throw new ISULException(ISULException.ExceptionCode.UNKNOWN_ERROR, "GetNodeFingerprint Error Because of the empty MacAddress");
        }

        // sha-1.
        return sha1Hex(macAddresses[0]);
    }

    protected String computeMachineId() {
        return MachineId.getMachineId();
    }

    /**
     * Each usable interface that reports a hardware address adds one colon-separated lowercase
     * string. Interfaces returning null are left out.
     */
    protected String[] computeMacAddresses() {

        try {
            List<String> macAddressList = new ArrayList<>();

            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();

                if (!isUsableInterface(ni)) {
                    continue;
                }

                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    String[] octets = new String[mac.length];

                    for (int i = 0; i < mac.length; i++) {
                        // %02x prints a byte as its unsigned two-digit value, so byte -85 becomes
                        // ab and 5 becomes 05. Six bytes give text such as 00:1a:2b:3c:4d:5e.
                        octets[i] = String.format("%02x", mac[i]);
                    }

                    macAddressList.add(String.join(":", octets));
                }
            }
            // Every octet has two lowercase digits, so for addresses of equal length the string
            // order matches numeric order. computeNodeFingerprint takes the first entry after this
            // sort.
            Collections.sort(macAddressList);
            LOG.debug("The MAC Addresses are: " + macAddressList);

            return macAddressList.toArray(new String[0]);
        } catch (SocketException e) {
            LOG.error("Get Mac Addresses Error", e);
            return new String[0];
        }
    }

    /**
     * The array holds at most one entry, the address the local host name resolves to. The
     * interface filtering used for MACs does not apply here.
     */
    protected String[] computeIpAddresses() {
        try {
            List<String> ips = new ArrayList<>();
            ips.add(InetAddress.getLocalHost().getHostAddress());

            return ips.toArray(new String[0]);
        } catch (UnknownHostException e) {
            LOG.error("Get Ip Addresses Error", e);
            return new String[0];
        }
    }

    /**
     * For example, amd64 gives {amd64, 64}, arm64_translated gives {arm64_translated, 64}, and
     * i386 contains neither substring and gives {i386, Unknown}. 64 is tested first, so a value
     * containing both counts as 64.
     */
    protected String[] computeArchitectures() {
        String archValue = getArch();
        String bits = "Unknown";

        if (StringUtils.contains(archValue, BITS_64)) {
            bits = BITS_64;
        } else if (StringUtils.contains(archValue, BITS_32)) {
            bits = BITS_32;
        }

        return new String[]{archValue, bits};
    }

    /**
     * This returns the same contents as getArchInfo but is cached as a separate array.
     */
    protected String[] computeArchitectureInfo() {
        return computeArchitectures();
    }

    /**
     * The empty string is cached by getExtraData; a subclass can override this method to supply a
     * value.
     */
    protected String computeVendor() {
        return "";
    }

    protected String computeExtraInfo() {
        return "";
    }
}

/*
 * Immutable snapshot of host details: network addresses, identifiers, operating system and
 * hardware descriptors, and computer and user names, all fixed at construction.
 */
package com.nordedex.isul;

import java.util.List;

import lombok.Data;

/**
 * Lombok supplies equals, hashCode and toString across all twelve fields, comparing the two lists
 * by their contents; the hand-written getters take precedence over generated ones.
 */
@Data
public class SystemInfo {
    /**
     * Exposed both as a public final field and through getIps; final fixes the reference, not the
     * list's contents.
     */
    public final List<String> ips;
    public final List<String> macs;
    public final String nodeFingerprint;
    public final String legacyMachineId;
    public final String osName;
    public final String osVersion;
    public final String osBitArch;
    public final String chipArch;
    public final String computerName;
    public final String userName;
    public final String biosSN;
    public final String machineSN;

    /**
     * Stores every argument as given, including the list references, so a caller that later
     * changes its ips or macs list changes what this object reports; null arguments are kept as
     * null.
     */
    public SystemInfo(List<String> ips, List<String> macs, String nodeFingerprint, String legacyMachineId, String osName, String osVersion, String osBitArch, String chipArch, String computerName, String userName, String biosSN, String machineSN) {
        this.ips = ips;
        this.macs = macs;
        this.nodeFingerprint = nodeFingerprint;
        this.legacyMachineId = legacyMachineId;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osBitArch = osBitArch;
        this.chipArch = chipArch;
        this.computerName = computerName;
        this.userName = userName;
        this.biosSN = biosSN;
        this.machineSN = machineSN;
    }

    public List<String> getIps() {
        return ips;
    }

    public List<String> getMacs() {
        return macs;
    }

    public String getNodeFingerprint() {
        return nodeFingerprint;
    }

    public String getLegacyMachineId() {
        return legacyMachineId;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsBitArch() {
        return osBitArch;
    }

    public String getChipArch() {
        return chipArch;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getUserName() {
        return userName;
    }

    public String getBiosSN() {
        return biosSN;
    }

    public String getMachineSN() {
        return machineSN;
    }
}

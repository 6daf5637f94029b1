/*
 * Getters for facts about the host, plus matchesFingerprint, which lets an implementation decide
 * whether a given fingerprint string belongs to this machine; addresses and architecture come back
 * as string arrays.
 */
package com.nordedex.isul;

/**
 * Information about the machine the product runs on, sent to the licence server and shown by the
 * activation page.
 */
public interface HostInfo {
    String getComputerName();

    String getUserName();

    String getOsName();

    String getOsVersion();

    String getNodeFingerprint();

    String getExtraInfo();

    boolean matchesFingerprint(String fingerprint);

    String getHardwareId();

    String[] getMacAddresses();

    String[] getIpAddresses();

    String[] getArchInfo();

    String[] getArchDetails();

    String getExtraData();
}

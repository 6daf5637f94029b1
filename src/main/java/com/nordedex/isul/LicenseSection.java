/*
 * Bit flags naming license sections, each with a distinct power-of-two value so sections can be
 * combined with bitwise OR.
 */
package com.nordedex.isul;

import java.util.HashMap;
import java.util.Map;

/**
 * Indicate which section(s) should be used when requesting certain
 * operations on License.
 */
public enum LicenseSection {
  eActivationData(0x0001),
  eSessionData(0x0002),
  eApplicationData(0x0004),
  eConfigurationData(0x0008),
  /**
   * Combines the four single flags: 0x1 | 0x2 | 0x4 | 0x8 gives 0xF, or 15.
   */
  eAllData(eActivationData.value |
          eSessionData.value |
          eApplicationData.value |
          eConfigurationData.value);

  private int value;

  public int getValue() {
    return value;
  }

  LicenseSection(int value) {
    this.value = value;
  }

  /**
   * Maps each numeric value back to its constant; no two keys collide, so no entry is overwritten.
   */
  private static final Map<Integer, LicenseSection> LICENSE_SECTIONS = new HashMap<>();
  static {
    for (LicenseSection licenseSection : LicenseSection.values()) {
      LICENSE_SECTIONS.put(licenseSection.value, licenseSection);
    }
  }
}

/*
 * Lombok @Data holder pairing the library version with app and system info.
 */
package com.nordedex.isul.impl;

import com.nordedex.isul.AppInfo;
import com.nordedex.isul.SystemInfo;

import lombok.Data;

@Data
public class ExtNodeInfo {
    private String libVersion;
    private AppInfo appInfo;
    private SystemInfo systemInfo;
}

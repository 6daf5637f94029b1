/*
 * Immutable value holder for seven application descriptors, each set once by the constructor and
 * read back through public final fields or the matching getters.
 */
package com.nordedex.isul;

import lombok.Data;

/**
 * Lombok adds equals, hashCode and toString over all seven fields; it generates no setters since
 * every field is final, and skips the getters already written below.
 */
@Data
public class AppInfo {
    public final String name;
    public final String build;
    public final String version;
    public final String buildType;
    public final String languageCode;
    public final String bitArch;
    public final String chipArch;

    public AppInfo(String name, String build, String version, String buildType, String languageCode, String bitArch, String chipArch) {
        this.name = name;
        this.build = build;
        this.version = version;
        this.buildType = buildType;
        this.languageCode = languageCode;
        this.bitArch = bitArch;
        this.chipArch = chipArch;
    }

    public String getName() {
        return name;
    }

    public String getBuild() {
        return build;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildType() {
        return buildType;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getBitArch() {
        return bitArch;
    }

    public String getChipArch() {
        return chipArch;
    }
}

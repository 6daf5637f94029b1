package com.nordedex.isul;

import java.util.HashMap;
import java.util.Map;

/**
 * These flags give an indication on each access required at the path points.
 */
public enum PathAccess {
  /**
   * Read access for a path or file
   */
  Read(0x0001),

  /**
   * Write access for a path or file
   */
  Write(0x0002),

  /**
   * Delete access for a path or file
   */
  Delete(0x0004);

  /**
   * Each access is a distinct bit so they combine with OR, for example Read|Write gives 0x3.
   */
  private int value;

  PathAccess(int value) {
    this.value = value;
  }

  private static final Map<Integer, PathAccess> PATH_ACCESS_MAP = new HashMap<>();
  static {
    for (PathAccess pathAccess : PathAccess.values()) {
      PATH_ACCESS_MAP.put(pathAccess.value, pathAccess);
    }
  }
}

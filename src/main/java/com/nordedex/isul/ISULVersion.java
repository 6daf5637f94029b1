/*
 * Reports a hard-coded version string through one static accessor, needing no instance.
 */
package com.nordedex.isul;

public class ISULVersion {

	public static String getVersion() {
		return "1.9.3";
	}
}

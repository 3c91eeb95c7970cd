/*
 * Stand-in for a phone maker's device file system registry, which no registry serves. The MIDlet
 * compiles against it; it is never written to target/classes nor run. It hands on to JSR-75.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {
	public static Enumeration listRoots() {
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}

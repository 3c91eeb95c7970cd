/*
 * Stand-in for a phone maker's device file API, which no registry serves. The MIDlet compiles
 * against it; it is never written to target/classes nor run, so on MicroEmulator the MIDlet's
 * probe finds JSR-75 alone. Only the members Midlet.java calls, done over java.io.File.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.util.Vector;

public class File {
	private final Vector opened=new Vector();

	/** Opens a file, creating it empty when missing, and returns its handle. */
	public int open(String fileName) throws IOException {
		java.io.File file=new java.io.File(fileName);
		file.createNewFile();
		opened.addElement(file);
		return opened.size()-1;
	}

	public int length(int fileHandle) throws IOException {
		return (int)((java.io.File)opened.elementAt(fileHandle)).length();
	}

	public void close(int fileHandle) throws IOException {
		opened.setElementAt(null,fileHandle);
	}

	public static String[] list(String directory) throws IOException {
		String[] names=new java.io.File(directory).list();
		if (names==null)
			throw new IOException("Not a directory: "+directory);
		return names;
	}

	public static boolean isDirectory(String fileName) throws IOException {
		return new java.io.File(fileName).isDirectory();
	}

	/** Returns 1 when the file exists, else 0. */
	public static int exists(String fileName) {
		return new java.io.File(fileName).exists() ? 1 : 0;
	}

	public static void delete(String fileName) throws IOException {
		if (!new java.io.File(fileName).delete())
			throw new IOException("Cannot delete "+fileName);
	}
}

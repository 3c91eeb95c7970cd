/*
 * Stand-in for a phone maker's device file connection, which no registry serves: the interface
 * that Connector.open hands back for a "file:///" URL on those phones. The MIDlet compiles against
 * it; it is never written to target/classes nor run. Only the members Midlet.java calls.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
	Enumeration list() throws IOException;

	boolean isDirectory();

	boolean exists();

	long fileSize() throws IOException;

	void create() throws IOException;

	void delete() throws IOException;
}

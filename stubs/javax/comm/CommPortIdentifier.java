/*
 * Stand-in for javax.comm's CommPortIdentifier (the Java Communications API jar is not served
 * by Maven Central): only what KiosquePrint calls. A port is named by its device file, for
 * example /dev/ttyS0; a plain file or a pseudo-terminal serves for a try.
 */
package javax.comm;

import java.io.File;
import java.io.FileNotFoundException;

public class CommPortIdentifier {

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/** The port of that device; it must exist. */
	public static CommPortIdentifier getPortIdentifier(String portName) throws FileNotFoundException {
		// javax.comm throws NoSuchPortException here; this stub checks files.
		if (!new File(portName).exists())
			throw new FileNotFoundException("no such port: " + portName);
		return new CommPortIdentifier(portName);
	}

	/** Opens the port for the application named owner; the timeout is not used here. */
	public SerialPort open(String owner, int timeout) {
		return new SerialPort(name);
	}
}

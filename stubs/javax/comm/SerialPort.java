/*
 * Stand-in for javax.comm's SerialPort (the Java Communications API jar is not served by Maven
 * Central): only what KiosquePrint calls. Writing to the port writes to its device file.
 */
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialPort {

	private final String name;
	private OutputStream out;

	SerialPort(String name) {
		this.name = name;
	}

	public OutputStream getOutputStream() throws IOException {
		if (out == null)
			out = new FileOutputStream(name);
		return out;
	}

	public void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package org.jaldevik.tools;

import java.io.OutputStream;

/**
 * Serial port printer whose support library is missing: every member fails.
 */
public class KiosquePrint {

	private OutputStream outputStream;

	/**
	 * Throws Error, which is unchecked, so the declared Exception is never what reaches the
	 * caller.
	 */
	public KiosquePrint(String nomPort) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe import javax.comm cannot be resolved\n\tSerialPort cannot be resolved to a type\n\tCommPortIdentifier cannot be resolved\n\tCommPortIdentifier cannot be resolved to a type\n\tCommPortIdentifier cannot be resolved to a type\n\tserialPort cannot be resolved\n\tSerialPort cannot be resolved to a type\n\tserialPort cannot be resolved\n\tserialPort cannot be resolved\n");
	}
	
	public void close() throws Exception
	{
		throw new Error("Unresolved compilation problem: \n\tserialPort cannot be resolved\n");
	}

	public void print(String[] texts) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@SuppressWarnings("unused")
	private String encoderCaracteresPourImpr(String string) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Running this class as a program always ends in an Error.
	 */
	public static void main(String[] args) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
}

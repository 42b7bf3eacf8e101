package org.jaldevik.tools;

import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Arrays;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Prints lines of text on a serial ticket printer.
 */
public class KiosquePrint {

	private SerialPort serialPort;
	private OutputStream outputStream;

	/**
	 * Opens the serial port of that name, for example /dev/ttyS0; a port that doesn't exist
	 * throws.
	 */
	public KiosquePrint(String nomPort) throws Exception {
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(nomPort);
		serialPort = (SerialPort) portId.open("KiosquePrint", 2000);
		outputStream = serialPort.getOutputStream();
	}
	
	public void close() throws Exception
	{
		outputStream.close();
		serialPort.close();
	}

	/**
	 * Prints each text as a line.
	 */
	public void print(String[] texts) throws Exception {
		for (int i = 0; i < texts.length; i++) {
			outputStream.write((encoderCaracteresPourImpr(texts[i]) + "\n").getBytes("US-ASCII"));
		}
		outputStream.flush();
	}

	/**
	 * The printer knows plain ASCII only: accented letters lose their accents, and any other
	 * character becomes '?'.
	 */
	private String encoderCaracteresPourImpr(String string) 
	{
		String sansAccents = Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return sansAccents.replaceAll("[^\\x00-\\x7F]", "?");
	}

	/**
	 * Prints the arguments after the first, one a line, on the port named by the first.
	 */
	public static void main(String[] args) 
	{
		try {
			KiosquePrint kp = new KiosquePrint(args[0]);
			kp.print(Arrays.copyOfRange(args, 1, args.length));
			kp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

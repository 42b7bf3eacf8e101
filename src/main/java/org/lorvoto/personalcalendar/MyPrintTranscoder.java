package org.lorvoto.personalcalendar;

import java.awt.Graphics;
import java.awt.print.PageFormat;

import javax.swing.JProgressBar;

import org.apache.batik.transcoder.print.PrintTranscoder;

/**
 * Printing Transcoder that update a JProgressBar.
 */
public class MyPrintTranscoder extends PrintTranscoder {
	private JProgressBar progressBar;
	
	public MyPrintTranscoder(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	/**
	 * Reports progress after each page is handed to Batik, showing the one-based page number.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		int res = super.print(g, pf, pageIndex);
		// The bar only reaches the page count if its maximum was set to that count beforehand.
		progressBar.setValue(pageIndex+1);
		progressBar.setString("page "+(pageIndex+1));
		return res;
	}
	
}

package org.lorvoto.personalcalendar;

import java.awt.Color;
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
		// The page is painted white first. A page with translucent paint (the DEMO mark) is
		// rasterized by the printer job, which then prints only the bands where it saw drawing; it
		// doesn't see where Batik draws text, so without this the text bands were left out.
		g.setColor(Color.white);
		g.fillRect((int)pf.getImageableX(), (int)pf.getImageableY(), (int)Math.ceil(pf.getImageableWidth()), (int)Math.ceil(pf.getImageableHeight()));
		int res = super.print(g, pf, pageIndex);
		// The bar only reaches the page count if its maximum was set to that count beforehand.
		// The call past the last page, which gets NO_SUCH_PAGE, leaves it as it is.
		if (res == PAGE_EXISTS) {
			progressBar.setValue(pageIndex+1);
			progressBar.setString("page "+(pageIndex+1));
		}
		return res;
	}
	
}

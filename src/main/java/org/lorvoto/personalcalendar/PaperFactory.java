/*
 * Builds a java.awt.print.Paper for one of seven named paper types, sized in points of 1/72 inch:
 * A4 is 210 by 297 mm, which is 595.28 by 841.89 points.
 */
package org.lorvoto.personalcalendar;

import java.awt.print.Paper;

/**
 * The PaperFactory class generates java.awt.print.Paper objects corresponding
 * to a paper type.
 * 
 * @see java.awt.print.Paper
 */
public class PaperFactory {

	public static Paper makePaper(String paperType) {
		Paper paper = new Paper();
		
		// Landscape types put the longer side first, for example A5_LANDSCAPE at 595.28 by 420.94.
		// An unknown name leaves the Paper at its default size, and a null name throws on equals.
		if(paperType.equals("A4_PORTRAIT")) {
			paper.setSize(595.275590551181, 841.8897637795276);
		}
		else if(paperType.equals("A5_LANDSCAPE")) {
			paper.setSize(595.275590551181, 420.9448818897638);
		}
		else if(paperType.equals("A3_PORTRAIT")) {
			paper.setSize(841.8897637795276, 1190.551181102362);
		}
		else if(paperType.equals("LETTER_PORTRAIT")) {
			paper.setSize(612, 792);
		}
		else if(paperType.equals("HALF_LETTER_LANDSCAPE")) {
			paper.setSize(612, 396);
		}
		else if(paperType.equals("LEGAL_PORTRAIT")) {
			paper.setSize(612, 1008);
		}
		else if(paperType.equals("LEDGER_PORTRAIT")) {
			paper.setSize(792, 1224);
		}
		return paper;
	}
}

package org.lorvoto.personalcalendar;

/**
 * Immutable holder of layout values for a date grid, all set once in the constructor and only read
 * back through getters.
 */
public class GridParameters {
	private double DATEX0;
	private double DATEY0;
	private double DATEDX;
	private double DATEDY;
	private int MAXLETTERS;
	private double MW;
	private double MH;
	private double MDX;
	private double MDY;
	private double INTERLI;
	private String DATESTYLE0;
	private String DATESTYLE1;
	private String MARKSTYLE;
	
	/**
	 * Arguments are stored as passed, with no range or null checks; style strings may be null and
	 * are returned unchanged by their getters.
	 */
	public GridParameters(
			double DATEX0,
			double DATEY0,
			double DATEDX,
			double DATEDY,
			int MAXLETTERS,
			double MW,
			double MH,
			double MDX,
			double MDY,
			double INTERLI,
			String DATESTYLE0,
			String DATESTYLE1,
			String MARKSTYLE)
	{
		this.DATEX0 = DATEX0;
		this.DATEY0 = DATEY0;
		this.DATEDX = DATEDX;
		this.DATEDY = DATEDY;
		// MAXLETTERS is the only integer setting; every other numeric setting is a double.
		this.MAXLETTERS = MAXLETTERS;
		this.MW = MW;
		this.MH = MH;
		this.MDX = MDX;
		this.MDY = MDY;
		this.INTERLI = INTERLI;
		this.DATESTYLE0 = DATESTYLE0;
		this.DATESTYLE1 = DATESTYLE1;
		this.MARKSTYLE = MARKSTYLE;
	}

	/**
	 * @return the dATEX0
	 */
	public double getDATEX0() {
		return DATEX0;
	}

	/**
	 * @return the dATEY0
	 */
	public double getDATEY0() {
		return DATEY0;
	}

	/**
	 * @return the dATEDX
	 */
	public double getDATEDX() {
		return DATEDX;
	}

	/**
	 * @return the dATEDY
	 */
	public double getDATEDY() {
		return DATEDY;
	}

	/**
	 * @return the mAXLETTERS
	 */
	public int getMAXLETTERS() {
		return MAXLETTERS;
	}

	/**
	 * @return the mW
	 */
	public double getMW() {
		return MW;
	}

	/**
	 * @return the mH
	 */
	public double getMH() {
		return MH;
	}

	/**
	 * @return the mDX
	 */
	public double getMDX() {
		return MDX;
	}

	/**
	 * @return the mDY
	 */
	public double getMDY() {
		return MDY;
	}

	/**
	 * @return the iNTERLI
	 */
	public double getINTERLI() {
		return INTERLI;
	}

	/**
	 * @return the dATESTYLE0
	 */
	public String getDATESTYLE0() {
		return DATESTYLE0;
	}

	/**
	 * @return the dATESTYLE1
	 */
	public String getDATESTYLE1() {
		return DATESTYLE1;
	}

	/**
	 * @return the mARKSTYLE
	 */
	public String getMARKSTYLE() {
		return MARKSTYLE;
	}
}

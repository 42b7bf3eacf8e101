/*
 * Paints a gray, anti-aliased rounded rectangle with corner radius 20 around a component and
 * reserves an equal inset on all four sides.
 */
package org.jaldevik.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A border drawn as a rectangle with rounded corners.
 */
public class CurvedBorder extends AbstractBorder
{
	private int radius = 20;
	private Color color = Color.gray;

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// Works on a copy, so the hint and colour set here don't leak into the caller's graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.drawRoundRect(x, y, width-1, height-1, radius, radius);
		g2.dispose();
	}

	public Insets getBorderInsets(Component c)
	{
		// Half the radius: 20 gives 10 pixels per side.
		return new Insets(radius/2, radius/2, radius/2, radius/2);
	}
}

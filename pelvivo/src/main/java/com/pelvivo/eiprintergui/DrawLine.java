/*
 * A 485x300 canvas that paints one horizontal line at height y, from x 10 to x 480.
 */
package com.pelvivo.eiprintergui;

import java.awt.Canvas;
import java.awt.Graphics;

class DrawLine extends Canvas {

	private int y = 0;

	public DrawLine(int y) {
		this.setSize(485,300);
		this.y=y;
	}

	public void paint(Graphics g) {
		g.drawLine(10, y, 480, y);
	}
}

/*
 * Maps a number between a lower and an upper bound to one of 256 fixed colours for jfreechart
 * block plots. The colours run from black through blue, green, red and yellow to white as the
 * value rises. A static block fills a shared table once through add, and each instance keeps only
 * its bounds. getPaint scales a value into a table index and clamps values outside the bounds to
 * the end colours.
 */
package org.zaldalor.unet.utils;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.PaintScale;

/*
 * Paint scale between min and max which represents a heat map
 */
public class HotPaintScale implements PaintScale {

	/**
	 * Colour table shared by all instances, indexed from 0 for the lower bound to 255 for the
	 * upper; the static block fills every slot.
	 */
	private static Color[] c;
	/**
	 * Next free slot in c, used only while the static block runs; afterwards it equals 256.
	 */
	private static int n;
	/**
	 * Set once by the constructor; getPaint maps min to index 0 and max to index 255.
	 */
	private double max;
	private double min;

	static {
		// create a color table for intensities
		c = new Color[256];
		// The counter is reset before the first add so the table fills from slot 0, and c must
		// already be allocated because add writes into it.
		n = 0;
		// Black ramps up to full blue in 52 steps of 5.
		add(0, 0, 0);
		add(0, 0, 5);
		add(0, 0, 10);
		add(0, 0, 15);
		add(0, 0, 20);
		add(0, 0, 25);
		add(0, 0, 30);
		add(0, 0, 35);
		add(0, 0, 40);
		add(0, 0, 45);
		add(0, 0, 50);
		add(0, 0, 55);
		add(0, 0, 60);
		add(0, 0, 65);
		add(0, 0, 70);
		add(0, 0, 75);
		add(0, 0, 80);
		add(0, 0, 85);
		add(0, 0, 90);
		add(0, 0, 95);
		add(0, 0, 100);
		add(0, 0, 105);
		add(0, 0, 110);
		add(0, 0, 115);
		add(0, 0, 120);
		add(0, 0, 125);
		add(0, 0, 130);
		add(0, 0, 135);
		add(0, 0, 140);
		add(0, 0, 145);
		add(0, 0, 150);
		add(0, 0, 155);
		add(0, 0, 160);
		add(0, 0, 165);
		add(0, 0, 170);
		add(0, 0, 175);
		add(0, 0, 180);
		add(0, 0, 185);
		add(0, 0, 190);
		add(0, 0, 195);
		add(0, 0, 200);
		add(0, 0, 205);
		add(0, 0, 210);
		add(0, 0, 215);
		add(0, 0, 220);
		add(0, 0, 225);
		add(0, 0, 230);
		add(0, 0, 235);
		add(0, 0, 240);
		add(0, 0, 245);
		add(0, 0, 250);
		add(0, 0, 255);
		// Blue fades while green rises by 3 per step, giving 51 entries that end at (0, 153, 0).
		add(0, 3, 250);
		add(0, 6, 245);
		add(0, 9, 240);
		add(0, 12, 235);
		add(0, 15, 230);
		add(0, 18, 225);
		add(0, 21, 220);
		add(0, 24, 215);
		add(0, 27, 210);
		add(0, 30, 205);
		add(0, 33, 200);
		add(0, 36, 195);
		add(0, 39, 190);
		add(0, 42, 185);
		add(0, 45, 180);
		add(0, 48, 175);
		add(0, 51, 170);
		add(0, 54, 165);
		add(0, 57, 160);
		add(0, 60, 155);
		add(0, 63, 150);
		add(0, 66, 145);
		add(0, 69, 140);
		add(0, 72, 135);
		add(0, 75, 130);
		add(0, 78, 125);
		add(0, 81, 120);
		add(0, 84, 115);
		add(0, 87, 110);
		add(0, 90, 105);
		add(0, 93, 100);
		add(0, 96, 95);
		add(0, 99, 90);
		add(0, 102, 85);
		add(0, 105, 80);
		add(0, 108, 75);
		add(0, 111, 70);
		add(0, 114, 65);
		add(0, 117, 60);
		add(0, 120, 55);
		add(0, 123, 50);
		add(0, 126, 45);
		add(0, 129, 40);
		add(0, 132, 35);
		add(0, 135, 30);
		add(0, 138, 25);
		add(0, 141, 20);
		add(0, 144, 15);
		add(0, 147, 10);
		add(0, 150, 5);
		add(0, 153, 0);

		// Red rises by 5 while green falls by 3, giving 51 entries that end at pure red.
		add(5, 150, 0);
		add(10, 147, 0);
		add(15, 144, 0);
		add(20, 141, 0);
		add(25, 138, 0);
		add(30, 135, 0);
		add(35, 132, 0);
		add(40, 129, 0);
		add(45, 126, 0);
		add(50, 123, 0);
		add(55, 120, 0);
		add(60, 117, 0);
		add(65, 114, 0);
		add(70, 111, 0);
		add(75, 108, 0);
		add(80, 105, 0);
		add(85, 102, 0);
		add(90, 99, 0);
		add(95, 96, 0);
		add(100, 93, 0);
		add(105, 90, 0);
		add(110, 87, 0);
		add(115, 84, 0);
		add(120, 81, 0);
		add(125, 78, 0);
		add(130, 75, 0);
		add(135, 72, 0);
		add(140, 69, 0);
		add(145, 66, 0);
		add(150, 63, 0);
		add(155, 60, 0);
		add(160, 57, 0);
		add(165, 54, 0);
		add(170, 51, 0);
		add(175, 48, 0);
		add(180, 45, 0);
		add(185, 42, 0);
		add(190, 39, 0);
		add(195, 36, 0);
		add(200, 33, 0);
		add(205, 30, 0);
		add(210, 27, 0);
		add(215, 24, 0);
		add(220, 21, 0);
		add(225, 18, 0);
		add(230, 15, 0);
		add(235, 12, 0);
		add(240, 9, 0);
		add(245, 6, 0);
		add(250, 3, 0);
		add(255, 0, 0);

		// Green rises by 5 with red held at 255, giving 50 entries; the next stage starts at (255,
		// 255, 0).
		add(255, 5, 0);
		add(255, 10, 0);
		add(255, 15, 0);
		add(255, 20, 0);
		add(255, 25, 0);
		add(255, 30, 0);
		add(255, 35, 0);
		add(255, 40, 0);
		add(255, 45, 0);
		add(255, 50, 0);
		add(255, 55, 0);
		add(255, 60, 0);
		add(255, 65, 0);
		add(255, 70, 0);
		add(255, 75, 0);
		add(255, 80, 0);
		add(255, 85, 0);
		add(255, 90, 0);
		add(255, 95, 0);
		add(255, 100, 0);
		add(255, 105, 0);
		add(255, 110, 0);
		add(255, 115, 0);
		add(255, 120, 0);
		add(255, 125, 0);
		add(255, 130, 0);
		add(255, 135, 0);
		add(255, 140, 0);
		add(255, 145, 0);
		add(255, 150, 0);
		add(255, 155, 0);
		add(255, 160, 0);
		add(255, 165, 0);
		add(255, 170, 0);
		add(255, 175, 0);
		add(255, 180, 0);
		add(255, 185, 0);
		add(255, 190, 0);
		add(255, 195, 0);
		add(255, 200, 0);
		add(255, 205, 0);
		add(255, 210, 0);
		add(255, 215, 0);
		add(255, 220, 0);
		add(255, 225, 0);
		add(255, 230, 0);
		add(255, 235, 0);
		add(255, 240, 0);
		add(255, 245, 0);
		add(255, 250, 0);

		// Blue rises to white in 52 steps. With the earlier stages the adds come to 52 + 51 + 51 +
		// 50 + 52 = 256, exactly the table size, so one more add would throw
		// ArrayIndexOutOfBoundsException.
		add(255, 255, 0);
		add(255, 255, 5);
		add(255, 255, 10);
		add(255, 255, 15);
		add(255, 255, 20);
		add(255, 255, 25);
		add(255, 255, 30);
		add(255, 255, 35);
		add(255, 255, 40);
		add(255, 255, 45);
		add(255, 255, 50);
		add(255, 255, 55);
		add(255, 255, 60);
		add(255, 255, 65);
		add(255, 255, 70);
		add(255, 255, 75);
		add(255, 255, 80);
		add(255, 255, 85);
		add(255, 255, 90);
		add(255, 255, 95);
		add(255, 255, 100);
		add(255, 255, 105);
		add(255, 255, 110);
		add(255, 255, 115);
		add(255, 255, 120);
		add(255, 255, 125);
		add(255, 255, 130);
		add(255, 255, 135);
		add(255, 255, 140);
		add(255, 255, 145);
		add(255, 255, 150);
		add(255, 255, 155);
		add(255, 255, 160);
		add(255, 255, 165);
		add(255, 255, 170);
		add(255, 255, 175);
		add(255, 255, 180);
		add(255, 255, 185);
		add(255, 255, 190);
		add(255, 255, 195);
		add(255, 255, 200);
		add(255, 255, 205);
		add(255, 255, 210);
		add(255, 255, 215);
		add(255, 255, 220);
		add(255, 255, 225);
		add(255, 255, 230);
		add(255, 255, 235);
		add(255, 255, 240);
		add(255, 255, 245);
		add(255, 255, 250);
		add(255, 255, 255);
	}

	/**
	 * Creates a new instance using the specified lower and upper bounds.
	 * 
	 * @param min the lower bound.
	 * @param max the upper bound.
	 */
	public HotPaintScale(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Returns the lower bound of the scale.
	 * 
	 * @return The lower bound of the scale.
	 */
	@Override
	public double getLowerBound() {
		return min;
	}

	/**
	 * Returns the upper bound of the scale.
	 * 
	 * @return The upper bound of the scale.
	 */
	@Override
	public double getUpperBound() {
		return max;
	}

	/**
	 * Returns the paint for the specified intensity.
	 * 
	 * @param value the value.
	 * 
	 * @return The paint.
	 */
	@Override
	public Paint getPaint(double value) {
		// The local n shadows the static counter, so the table is untouched. Example with min 0
		// and max 10: value 5 gives 255 * 5 / 10 = 127.5, which rounds to 128. Value 12 gives 306
		// and value -1 gives round(-25.5) = -25, which the clamp below turns into 255 and 0.
		int n = (int) Math.round(255 * (value - min) / (max - min));
		// Values outside the bounds get the end colours instead of an index outside the table.
		if (n < 0)
			n = 0;
		else if (n > 255)
			n = 255;
		// The same Color objects are returned to every caller and from every instance.
		return c[n];
	}

	private static void add(int r, int g, int b) {
		// Stores the colour in the next slot and advances the counter; only the static block calls
		// it.
		c[n++] = new Color(r, g, b);
	}
}

/*
 * Checks that the plot helpers build chart panels and that the charts hold the given data, axis
 * ranges and colour scale, drawing each chart off screen before reading it. A range given as 0, 0
 * leaves that axis on automatic. Passing in a chart panel reuses it, while passing a plain panel
 * gets a new one.
 */
package org.zaldalor.unet.utils;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.junit.Test;

/**
 * Line plots and images as chart panels, rendered with no display.
 */
public class PlotUtilsTest {

  private static XYPlot plotOf(JPanel panel) {
    JFreeChart chart = ((ChartPanel)panel).getChart();
    // Drawing the chart into a 200 by 100 image lays out its axes without a display.
    chart.createBufferedImage(200, 100);
    return chart.getXYPlot();
  }

  @Test
  public void plots() {
    double[] x = { 0, 1, 2 };
    // y has one more value than x, and the series takes only x's three points.
    JPanel panel = PlotUtils.plot(x, new double[] { 3, 4, 5, 6 }, "t", -1, 5, "y", 0, 0, null);
    XYPlot plot = plotOf(panel);
    XYDataset ds = plot.getDataset();
    assertEquals(1, ds.getSeriesCount());
    assertEquals(3, ds.getItemCount(0));
    assertEquals(5.0, ds.getYValue(0, 2), 0);
    assertEquals(-1.0, plot.getDomainAxis().getLowerBound(), 0);
    assertEquals(5.0, plot.getDomainAxis().getUpperBound(), 0);
    assertFalse(plot.getDomainAxis().isAutoRange());
    assertTrue(plot.getRangeAxis().isAutoRange());
    // Adds a second series to the same panel and sets the y range up to 10.
    assertSame(panel, PlotUtils.plot2(x, new double[] { 1, 2, 3 }, new double[] { 7, 8, 9 }, "t", 0, 0, "y", 0, 10, panel));
    plot = plotOf(panel);
    ds = plot.getDataset();
    assertEquals(2, ds.getSeriesCount());
    assertEquals(8.0, ds.getYValue(1, 1), 0);
    assertTrue(plot.getDomainAxis().isAutoRange());
    assertEquals(10.0, plot.getRangeAxis().getUpperBound(), 0);
    // A plain JPanel is not a chart panel, so a new panel is returned.
    assertNotSame(panel, PlotUtils.plot(x, x, "t", 0, 0, "y", 0, 0, new JPanel()));
  }

  @Test
  public void image() {
    double[][] data = { { 0, 1, 2 }, { 3, 4, 5 } };
    JPanel panel = PlotUtils.image(data, "x", 0, 10, "y", 0, 4, "z", 0, 5, null);
    assertSame(panel, PlotUtils.image(data, "x", 0, 10, "y", 0, 4, "z", 0, 5, panel));
    XYPlot plot = plotOf(panel);
    XYZDataset ds = (XYZDataset)plot.getDataset();
    // The 2 by 3 grid gives 6 items, one for each cell.
    assertEquals(6, ds.getItemCount(0));
    // point (x(2), y(1)) of the grid holds data[1][2]
    assertEquals(10.0, ds.getXValue(0, 5), 0);
    assertEquals(4.0, ds.getYValue(0, 5), 0);
    assertEquals(5.0, ds.getZValue(0, 5), 0);
    // Block width is the x span divided by the gaps between columns: (10 - 0) / (3 - 1) = 5.
    assertEquals(5.0, ((XYBlockRenderer)plot.getRenderer()).getBlockWidth(), 0);
    PaintScale scale = ((XYBlockRenderer)plot.getRenderer()).getPaintScale();
    // The colour scale clamps its input to the z range 0 to 5, so -3 is black like 0 and 9 is
    // white like 5.
    assertEquals(Color.black, scale.getPaint(-3));
    assertEquals(Color.black, scale.getPaint(0));
    assertEquals(Color.white, scale.getPaint(5));
    assertEquals(Color.white, scale.getPaint(9));
  }
}

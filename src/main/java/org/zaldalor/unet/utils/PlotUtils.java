package org.zaldalor.unet.utils;

import java.awt.Color;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/*
 * Plot utilities using jfreecharts
 *
 */
public class PlotUtils {

	/**
	 * Only static helpers, so the class is not instantiated.
	 */
	private PlotUtils() {
	}

	/**
	 * Plots a data series.
	 * 
	 * @param x x-axis data.
	 * @param y y-axis data.
	 * @param xaxis x-axis label.
	 * @param xmin x-axis minimum.
	 * @param xmax x-axis maximum.
	 * @param yaxis y-axis label.
	 * @param ymin y-axis minimum.
	 * @param ymax y-axis maximum.
	 * @param panel panel to draw the plot on top of. May be null, in which a new panel is generated.
	 * @return panel with the plot.
	 */
	public static JPanel plot(double[] x, double[] y, String xaxis, double xmin, double xmax, String yaxis, double ymin, double ymax, JPanel panel) {
		// y needs at least x.length entries, and any beyond that are ignored.
		JPanel result = panel;

		// convert to a proper format for jfreecharts
		XYSeries data = new XYSeries("y");
		for (int i = 0; i < x.length; i++)
			data.add(x[i], y[i]);
		XYSeriesCollection dataset = new XYSeriesCollection(data);

		// render line chart
		JFreeChart chart = ChartFactory.createXYLineChart(null, xaxis, yaxis, dataset, PlotOrientation.VERTICAL, false, true, false);
		chart.setBackgroundPaint(new Color(232, 232, 232));
		XYPlot plot = (XYPlot) chart.getPlot();
		// Equal minimum and maximum leave the axis auto-ranged, so passing 0 and 0 autoscales that
		// axis.
		if (xmin != xmax)
		plot.getDomainAxis().setRange(xmin, xmax);
		if (ymin != ymax)
		plot.getRangeAxis().setRange(ymin, ymax);
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.lightGray);

		// create or display new panel
		if (result == null || !(result instanceof ChartPanel)) {
			// A panel that is not a ChartPanel is not reused. A new panel is returned in its
			// place, so callers must use the return value.
			result = new ChartPanel(chart);
		}
		else
			((ChartPanel) result).setChart(chart);
		return result;
	}
	
	/**
	 * Plots 2 data series.
	 * 
	 * @param x x-axis data.
	 * @param y1 first y-axis data.
	 * @param y2 second y-axis data.
	 * @param xaxis x-axis label.
	 * @param xmin x-axis minimum.
	 * @param xmax x-axis maximum.
	 * @param yaxis y-axis label.
	 * @param ymin y-axis minimum.
	 * @param ymax y-axis maximum.
	 * @param panel panel to draw the plot on top of. May be null, in which a new panel is generated.
	 * @return panel with the plot.
	 */
	public static JPanel plot2(double[] x, double[] y1, double[] y2, String xaxis, double xmin, double xmax, String yaxis, double ymin, double ymax, JPanel panel) {
		JPanel result = panel;

		// convert to a proper format for jfreecharts
		XYSeries data1 = new XYSeries("y1");
		XYSeries data2 = new XYSeries("y2");
		// Both series share x, and y1 and y2 each need at least x.length entries.
		for (int i = 0; i < x.length; i++) {
			data1.add(x[i], y1[i]);
			data2.add(x[i], y2[i]);
		}
		XYSeriesCollection dataset = new XYSeriesCollection(data1);
		dataset.addSeries(data2);

		// render line chart
		JFreeChart chart = ChartFactory.createXYLineChart(null, xaxis, yaxis, dataset, PlotOrientation.VERTICAL, false, true, false);
		chart.setBackgroundPaint(new Color(232, 232, 232));
		XYPlot plot = (XYPlot) chart.getPlot();
		// As in plot, equal bounds leave the axis auto-ranged.
		if (xmin != xmax)
			plot.getDomainAxis().setRange(xmin, xmax);
		if (ymin != ymax)
			plot.getRangeAxis().setRange(ymin, ymax);
		plot.setBackgroundPaint(Color.white);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.lightGray);

		// create or display new panel
		if (result == null || !(result instanceof ChartPanel))
			result = new ChartPanel(chart);
		else
			((ChartPanel) result).setChart(chart);

		return result;
	}

	/**
	 * Displays a matrix as an image.
	 * 
	 * @param data data to be displayed. The data matrix should
	 *             be indexed [y][x], so that data[i][j] is the
	 *             point at (x(j),y(i)).
	 * @param xaxis x-axis label.
	 * @param xmin x-axis minimum.
	 * @param xmax x-axis maximum.
	 * @param yaxis y-axis label.
	 * @param ymin y-axis minimum.
	 * @param ymax y-axis maximum.
	 * @param zaxis intesity scale label.
	 * @param zmin intesity scale minimum.
	 * @param zmax intesity scale maximum.
	 * @param panel panel to draw the plot on top of. May be null, in which a new panel is generated.
	 * 
	 * @return panel with the plot.
	 */
	public static JPanel image(double[][] data, String xaxis, double xmin, double xmax, String yaxis, double ymin, double ymax, String zaxis, double zmin, double zmax, JPanel panel) {
		JPanel result = panel;
		
		// convert to a proper format for jfreecharts
    	int m = data.length;
		// Row length is taken from row 0, so data needs at least one row, and every row needs at
		// least that many entries.
		int n = data[0].length;
		double dd[][] = new double[3][n*m];
    	// Points are stored column by column, so point j holds x = j / m and y = j % m. Grid
    	// positions spread evenly from min to max inclusive, e.g. n = 3 over 0 to 10 gives x at 0,
    	// 5 and 10.
    	for (int x = 0, j = 0; x < n; x++)
    		for (int y = 0; y < m; y++) {
    			dd[0][j] = xmin + ((double)x/(n-1))*(xmax-xmin);
    			dd[1][j] = ymin + ((double)y/(m-1))*(ymax-ymin);
    			dd[2][j] = data[y][x];
    			j++;
    		}
	    DefaultXYZDataset ds = new DefaultXYZDataset();
	    ds.addSeries(zaxis, dd);
		
		// use a block renderer to compose the image
		XYBlockRenderer renderer = new XYBlockRenderer();
		// Each block spans the distance between neighbouring points, e.g. 4 columns over 0 to 30
		// give blocks 10 wide.
		renderer.setBlockHeight((ymax-ymin)/(m-1));
		renderer.setBlockWidth((xmax-xmin)/(n-1));
		// Values outside zmin to zmax are drawn with the lowest or highest colour of the scale.
		renderer.setPaintScale(new HotPaintScale(zmin, zmax));
		
		// render to chart
		XYPlot plot = new XYPlot(ds, new NumberAxis(xaxis), new NumberAxis(yaxis), renderer);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		JFreeChart chart = new JFreeChart(plot);
		chart.setBackgroundPaint(new Color(232, 232, 232));
		chart.removeLegend();
		
		// create or display new panel
		if (result == null || !(result instanceof ChartPanel))
			result = new ChartPanel(chart);
		else
			((ChartPanel) result).setChart(chart);
		return result;
	}
}

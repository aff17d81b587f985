package com.belbeno.doc;

import java.awt.Font;
import java.awt.image.BufferedImage;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;

/**
 * A chart drawn as a figure of a given size.
 */
public class ChartFigure extends Figure
{
    private static final long serialVersionUID = 1L;

    private final JFreeChart m_chart;
    private final int m_width;
    private final int m_height;

    public ChartFigure(JFreeChart chart, int width, int height)
    {
        m_chart = chart;
        m_width = width;
        m_height = height;
        setTitle(chart.getTitle() == null ? null : chart.getTitle().getText());
    }

    public JFreeChart getChart()
    {
        return m_chart;
    }

    /**
     * Sets the font face of the chart's title, legend and plot labels, keeping their sizes and
     * styles.
     */
    public void setFont(String face)
    {
        if (face == null)
            return;

        if (m_chart.getTitle() != null)
            m_chart.getTitle().setFont(withFace(m_chart.getTitle().getFont(), face));
        if (m_chart.getLegend() != null)
            m_chart.getLegend().setItemFont(withFace(m_chart.getLegend().getItemFont(), face));
        Plot plot = m_chart.getPlot();
        if (plot != null)
            plot.setNoDataMessageFont(withFace(plot.getNoDataMessageFont(), face));
    }

    private static Font withFace(Font font, String face)
    {
        return new Font(face, font.getStyle(), font.getSize());
    }

    /**
     * Draws the chart.
     */
    @Override
    public BufferedImage getImage()
    {
        return m_chart.createBufferedImage(m_width, m_height);
    }

    @Override
    public int getWidth()
    {
        return m_width;
    }

    @Override
    public int getHeight()
    {
        return m_height;
    }
}

package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.doc.List;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.OrderedList;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableColumnHeader;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.nex.system.silo.SiloServiceException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategorySeriesLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.StandardGradientPaintTransformer;

/**
 * This is the base class for implementing report sections that will be displayed in a report.
 */
public abstract class ReportSection implements IReportSection {
    /**
     * Chart sizes in pixels. The DBL size is exactly twice the STD size (540x304 against 270x152).
     * The first four pairs keep roughly a 16:9 ratio, while the trend size is wider.
     */
    public static final int STD_CHART_WIDTH = 270;
    public static final int STD_CHART_HEIGHT = 152;
    public static final int DBL_CHART_WIDTH = 540;
    public static final int DBL_CHART_HEIGHT = 304;
    public static final int LSCP_CHART_WIDTH = 450;
    public static final int LSCP_CHART_HEIGHT = 254;
    public static final int PCI_CHART_WIDTH = 400;
    public static final int PCI_CHART_HEIGHT = 225;
    public static final int TREND_CHART_WIDTH = 950;
    public static final int TREND_CHART_HEIGHT = 350;

    // Stores the properties for the section
    protected Map<String, String> m_props = new HashMap<String, String>();

    /**
     * Constructor
     */
    protected ReportSection() {
        // Sets the JFreeChart-wide theme each time a section is built. This affects every chart
        // later created through ChartFactory, not only this section's charts.
        ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void initialize(ILegacyReportCreationContext context) throws SiloServiceException;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicenseOption() {
        // Null by default. Subclasses override this to return a value.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish(ILegacyReportCreationContext context) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProperty(final String name) {
        // Returns null for a name that was never set.
        return m_props.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperty(final String name, final String value) {
        m_props.put(name, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<String> getPropertyNames() {
        // Iterates the live key set in HashMap order, which is unspecified. Setting a new property
        // during iteration throws ConcurrentModificationException.
        return m_props.keySet().iterator();
    }

    /**
     * Creates a new table given headers. No rows will be added to
     * this table and it must be added to the report for display.
     *
     * @param header1 Header 1
     * @return the new table.
     */
    protected Table newTable(final String header1) {
        // The fixed-arity overloads always create plain, non-bold headers.
        return newTable(new String[]{header1}, false);
    }

    /**
     * Creates a new table given headers. No rows will be added to
     * this table and it must be added to the report for display.
     *
     * @param header1 Header 1
     * @param header2 Header 2
     * @return the new table.
     */
    protected Table newTable(final String header1, final String header2) {
        return newTable(new String[]{header1, header2}, false);
    }

    /**
     * Creates a new table given headers. No rows will be added to
     * this table and it must be added to the report for display.
     * 
     * @param header1 Header 1
     * @param header2 Header 2
     * @param header3 Header 3
     * @return the new table.
     */
    protected Table newTable(final String header1, final String header2, final String header3) {
        return newTable(new String[]{header1, header2, header3}, false);
    }

    /**
     * Creates a new table given headers. No rows will be added to
     * this table and it must be added to the report for display.
     * 
     * @param header1 Header 1
     * @param header2 Header 2
     * @param header3 Header 3
     * @param header4 Header 4
     * @return the new table.
     */
    protected Table newTable(final String header1, final String header2, final String header3, final String header4) {
        return newTable(new String[]{header1, header2, header3, header4}, false);
    }
    
    /**
     * Creates a new table given headers. No rows will be added to
     * this table and it must be added to the report for display.
     * 
     * @param header1 Header 1
     * @param header2 Header 2
     * @param header3 Header 3
     * @param header4 Header 4
     * @param header5 Header 5
     * @return the new table.
     */
    protected Table newTable(final String header1, final String header2, final String header3, final String header4,
            final String header5) {
        return newTable(new String[]{header1, header2, header3, header4, header5}, false);
    }

    /**
     * Adds a new row to the table. This method creates the row and
     * adds the value as the first cell.
     *
     * @param table the table.
     * @param value the first cell's value.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final String value) {
        return addRow(table, new String[]{value});
    }

    /**
     * Adds a new row to the table. This method creates the row and
     * adds the value as the first cell.
     *
     * @param table the table.
     * @param value1 the first cell's value.
     * @param value2 the second cell's value.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final String value1, final String value2) {
        return addRow(table, new String[]{value1, value2});
    }

    /**
     * Adds a new row to the table. This method creates the row and
     * adds the value as the first cell.
     *
     * @param table the table.
     * @param value1 the first cell's value.
     * @param value2 the second cell's value.
     * @param value3 the third cell's value.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final String value1, final String value2, final String value3) {
        return addRow(table, new String[]{value1, value2, value3});
    }

    /**
     * Adds a new row to the table. This method creates the row and
     * adds the value as the first cell.
     *
     * @param table the table.
     * @param value1 the first cell's value.
     * @param value2 the second cell's value.
     * @param value3 the third cell's value.
     * @param value4 the fourth cell's value.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final String value1, final String value2, final String value3, final String value4) {
        return addRow(table, new String[]{value1, value2, value3, value4});
    }

    /**
     * Adds a new row to the table. This method creates the row and
     * adds the value as the first cell.
     *
     * @param table the table.
     * @param value1 the first cell's value.
     * @param value2 the second cell's value.
     * @param value3 the third cell's value.
     * @param value4 the fourth cell's value.
     * @param value5 the fifth cell's value.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final String value1, final String value2, final String value3, final String value4,
            final String value5) {
        return addRow(table, new String[]{value1, value2, value3, value4, value5});
    }
    
    /**
     * Adds a new row to a table.
     * 
     * @param table the table.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table) {
        // Rows alternate CSS classes by parity. The count is read before the new row is appended.
        // For example, a table holding 3 rows gets an odd-class row and one holding 4 rows gets
        // "Even".
        final String rowKey;
        // PCI_V12 tables use the "Odd" class and all other tables use "OddLegacy". Even rows share
        // "Even" in both cases.
        if ("PCI_V12".equals(table.getAttribute("template"))) {
            rowKey = "Odd";
        } else {
            rowKey = "OddLegacy";
        }

        TableRow row = new TableRow(null);
        if ((table.getNumRows() & 1) == 1) {
            row.setAttribute("class", rowKey);
        } else {
            row.setAttribute("class", "Even");
        }
        table.addChild(row);

        return row;
    }

    /**
     * Adds a new row to a table.
     * 
     * @param table the table.
     * @param values the column values of the row.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final String[] values) {
        // The values array must not be null. One cell is added per entry, in array order.
        TableRow row = addRow(table);
        for (int i = 0; i < values.length; i++) {
            addCell(row, values[i]);
        }
        return row;
    }

    /**
     * Adds a new row to a table.
     *
     * @param table the table.
     * @param element the first cell's content.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final IDocElement element) {
        return addRow(table, new IDocElement[]{element});
    }

    /**
     * Adds a new row to a table.
     *
     * @param table the table.
     * @param element1 the first cell's content.
     * @param element2 the second cell's content.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final IDocElement element1, final IDocElement element2) {
        return addRow(table, new IDocElement[]{element1, element2});
    }

    /**
     * Adds a new row to a table.
     *
     * @param table the table.
     * @param element1 the first cell's content.
     * @param element2 the second cell's content.
     * @param element3 the third cell's content.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final IDocElement element1, final IDocElement element2, final IDocElement element3) {
        return addRow(table, new IDocElement[]{element1, element2, element3});
    }

    /**
     * Adds a new row to a table.
     *
     * @param table the table.
     * @param element1 the first cell's content.
     * @param element2 the second cell's content.
     * @param element3 the third cell's content.
     * @param element4 the fourth cell's content.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final IDocElement element1, final IDocElement element2, final IDocElement element3,
            final IDocElement element4) {
        return addRow(table, new IDocElement[]{element1, element2, element3, element4});
    }

    /**
     * Adds a new row to a table.
     *
     * @param table the table.
     * @param element1 the first cell's content.
     * @param element2 the second cell's content.
     * @param element3 the third cell's content.
     * @param element4 the fourth cell's content.
     * @param element5 the fifth cell's content.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final IDocElement element1, final IDocElement element2, final IDocElement element3,
            final IDocElement element4, final IDocElement element5) {
        return addRow(table, new IDocElement[]{element1, element2, element3, element4, element5});
    }
    
    /**
     * Adds a new row to a table.
     * 
     * @param table the table.
     * @param elements the column values of the row.
     * @return the new table row.
     */
    protected TableRow addRow(final Table table, final IDocElement[] elements) {
        // The elements array must not be null. Each element becomes one cell, in order.
        TableRow row = addRow(table);

        for (int i = 0; i < elements.length; i++) {
            addCell(row, elements[i]);
        }

        return row;
    }

    /**
     * Creates a new table.
     *
     * @param headerCaptions The column headers for the table
     * @param styleHeadersAsBold Whether or not to style the headers as bold
     * @return the created table.
     */
    protected Table newTable(final String[] headerCaptions, boolean styleHeadersAsBold) {
        // The header row is always the first child, even when the captions array is empty.
        Table table = new Table(null);
        TableRow headerRow = new TableRow(null);
        table.addChild(headerRow);

        for (int i = 0; i < headerCaptions.length; i++) {
            addHeader(headerRow, headerCaptions[i], styleHeadersAsBold);
        }

        return table;
    }

    /**
     * Adds a new header to a table.
     *
     * @param row the row to add the column header to.
     * @param header the column header caption.
     * @return the created header.
     */
    protected TableColumnHeader addHeader(TableRow row, String header) {
        return addHeader(row, header, false);
    }

    /**
     * Adds a new header to a table.
     *
     * @param row the row to add the column header to.
     * @param header the column header caption.
     * @param styleHeaderAsBold whether or not to style the header as bold
     * @return the created header.
     */
    protected TableColumnHeader addHeader(TableRow row, String header, boolean styleHeaderAsBold) {
        TableColumnHeader th = new TableColumnHeader();
        // The class attribute selects the header style.
        if (styleHeaderAsBold) {
            th.setAttribute("class", "boldtableheadercell");
        } else {
            th.setAttribute("class", "tableheadercell");
        }
        row.addChild(th);
        Paragraph p = new Paragraph();
        p.addChild(new Text(header));
        th.addChild(p);

        return th;
    }

    /**
     * Adds a new cell to a table row.
     *
     * @param row the row to add the data cell to.
     * @param value The cell's content.
     * @return the created data cell.
     */
    protected TableCell addCell(TableRow row, String value) {
        Paragraph p = new Paragraph();
        p.addChild(new Text(value));
        return addCell(row, p);
    }

    /**
     * Adds a new cell to a table row.
     *
     * @param row the row to add the data cell to.
     * @param value The cell's content.
     * @return the created data cell.
     */
    protected TableCell addCell(TableRow row, IDocElement value) {
        TableCell td = new TableCell();
        row.addChild(td);
        // A bare Text is wrapped in a Paragraph so it matches cells built from strings. Other
        // elements are added unchanged.
        if (value instanceof Text) {
            Paragraph p = new Paragraph();
            p.addChild(value);
            value = p;
        }
        td.addChild(value);

        return td;
    }

    /**
     * Creates a new list.
     *
     * @param items the list items.
     * @param ordered true if this is an ordered (numbered) list. False
     *        if the list should be unordered (bullet list).
     * @return the list.
     */
    protected List newList(Object[] items, boolean ordered) {
        // Builds a list from items. A null item or the string "nil" becomes an empty item. A
        // nested array becomes a sublist of the same kind under the previous item, or directly
        // under the list when no item precedes it. For example, {"a", {"b","c"}, "d"} gives a
        // (with sublist b, c) followed by d.
        List list;
        if (ordered) {
            list = new OrderedList();
        } else {
            list = new UnorderedList();
        }

        // Nested arrays become sublists of the previous item
        ListItem prevLi = null;
        for (int i = 0; i < items.length; i++) {
            ListItem li = new ListItem();
            Object item = items[i];
            if (item == null) {
                li.addChild(new Text(""));
            } else if (item instanceof Object[]) {
                Object children[] = (Object[]) item;
                if (children.length == 0) {
                    // An empty nested array still produces a sublist holding one empty item.
                    children = new Object[]{""};
                }

                if (prevLi != null) {
                    prevLi.addChild(newList(children, ordered));
                } else {
                    list.addChild(newList(children, ordered));
                }
                // An array entry creates no item of its own and leaves prevLi unchanged.
                // Consecutive arrays therefore all nest under the same earlier item.
                li = null;
            } else {
                String str = item.toString();
                if (str.equals("nil")) {
                    str = "";
                }
                li.addChild(new Text(str));
            }

            if (li != null) {
                list.addChild(li);
                prevLi = li;
            }
        }

        return list;
    }

    /**
     * Adds a new list item to an existing list.
     *
     * @param list the list.
     * @param text The item's text
     * @return the created list item.
     */
    protected ListItem newListItem(List list, String text) {
        ListItem li = new ListItem();
        // A null text is shown as an empty item.
        if (text == null) {
            text = "";
        }
        li.addChild(new Text(text));
        list.addChild(li);
        return li;
    }

    /**
     * Adds a new list item to an existing list.
     *
     * @param list the list.
     * @param elements the item's content.
     * @return the created list item.
     */
    protected ListItem newListItem(List list, IDocElement[] elements) {
        ListItem li = new ListItem();
        for (IDocElement el : elements) {
            li.addChild(el);
        }
        list.addChild(li);
        return li;
    }

    /**
     * Constructs a 3D Bar Chart without a legend.
     * DO NOT USE THIS METHOD FOR NEW REPORTS - Use the one that has 'showLegend' as parameter
     *
     * @param chartTitle the Chart title
     * @param xAxisLabel the Chart's xAxis Label
     * @param yAxisLabel the Charts's yAxis Label
     * @param data the Category dataset
     * @param colors the series colors
     * @param isVertical rotates chart axis
     * @param isStacked stacked bars if true, plain bars if false
     */
    @Deprecated
    protected JFreeChart createBarChart(String chartTitle, String xAxisLabel, final String yAxisLabel,
                                        final CategoryDataset data, final Color[] colors,
                                        boolean isVertical, boolean isStacked) {
        // 3D variant. Legend, tooltips and URLs are all off.
        final JFreeChart chart;

        if (isStacked) {
            chart = ChartFactory.createStackedBarChart3D(chartTitle, xAxisLabel, yAxisLabel, data,
                    isVertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL, false, false, false);
        } else {
            chart = ChartFactory.createBarChart3D(chartTitle, xAxisLabel, yAxisLabel, data,
                    isVertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL, false, false, false);

        }

        chart.setAntiAlias(true);
        chart.setBorderVisible(true);
        chart.setBackgroundPaint(Color.WHITE);

        final CategoryPlot plot = (CategoryPlot) chart.getPlot();
        CategoryAxis axis;
        for (int i = 0; i < plot.getDomainAxisCount(); ++i) {
            axis = plot.getDomainAxis(i);
            if (isVertical) {
                // Category labels may use 75% of the category width on vertical charts and 45% on
                // horizontal ones, wrapping to at most two lines.
                axis.setMaximumCategoryLabelWidthRatio(0.75f);
            } else {
                axis.setMaximumCategoryLabelWidthRatio(0.45f);
            }
            axis.setMaximumCategoryLabelLines(2);
        }

        final CategoryItemRenderer renderer = plot.getRenderer();

        if (colors != null) {
            // set series colors
            for (int i = 0; i < colors.length; ++i) {
                // Color i paints series i.
                renderer.setSeriesPaint(i, colors[i]);
            }
        }

        return chart;
    }

    /**
     * Constructs a Bar Chart.
     *
     * @param chartTitle the Chart title
     * @param xAxisLabel the Chart's xAxis Label
     * @param yAxisLabel the Charts's yAxis Label
     * @param data the Category dataset
     * @param colors the series colors
     * @param isVertical   If true orientates the chart vertically, false orientates it horizontally
     * @param isStacked    stacked bars if true, plain bars if false
     * @param showLegend   If true the legend will be displayed
     * @param showPercents If true percent values will be displayed instead of just number values
     */
    protected JFreeChart createBarChart(String chartTitle, String xAxisLabel, final String yAxisLabel,
                                        final CategoryDataset data, final Color[] colors,
                                        boolean isVertical, boolean isStacked, boolean showLegend, boolean showPercents) {
        final JFreeChart chart;

        if (isStacked) {
            chart = ChartFactory.createStackedBarChart(chartTitle, xAxisLabel, yAxisLabel, data,
                    isVertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL, showLegend, false, false);
        } else {
            chart = ChartFactory.createBarChart(chartTitle, xAxisLabel, yAxisLabel, data,
                    isVertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL, showLegend, false, false);

        }

        chart.setAntiAlias(true);
        chart.setBorderVisible(true);
        chart.setBorderPaint(new java.awt.Color(153, 153, 153));
        chart.setBackgroundPaint(Color.WHITE);

        final CategoryPlot plot = (CategoryPlot) chart.getPlot();
        CategoryAxis axis;
        for (int i = 0; i < plot.getDomainAxisCount(); ++i) {
            axis = plot.getDomainAxis(i);
            if (isVertical) {
                axis.setMaximumCategoryLabelWidthRatio(0.75f);
            } else {
                axis.setMaximumCategoryLabelWidthRatio(0.45f);
            }
            axis.setMaximumCategoryLabelLines(2);
        }

        // Both ChartFactory bar charts use a BarRenderer, so this cast holds for stacked and plain
        // charts.
        final BarRenderer barPlotRenderer = (BarRenderer) plot.getRenderer();

        if (colors != null) {
            // No bar outlines; the gradients define the bars
            barPlotRenderer.setDrawBarOutline(false);

            // set series colors
            for (int i = 0; i < colors.length; i++) {
                Color color = colors[i];
                // The gradient end color sets each channel to 64 if it is above 128 and to 0
                // otherwise. For example, (200, 100, 50) gives (64, 0, 0), and white gives (64,
                // 64, 64).
                Color darker = new Color(color.getRed() > 128 ? 64 : 0,
                        color.getGreen() > 128 ? 64 : 0,
                        color.getBlue() > 128 ? 64 : 0);
                // The zero endpoints are placeholders. The transformer set below fits the gradient
                // to each bar's shape.
                barPlotRenderer.setSeriesPaint(i, new GradientPaint(0f, 0f, color, 0f, 0f, darker));
            }

            if (isVertical) {
                // Vertical bars shade across their width and horizontal bars across their height.
                barPlotRenderer.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.HORIZONTAL));
            } else {
                barPlotRenderer.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
            }
        }

        if (showLegend) {
            //Show border around legend
            chart.getLegend().setBorder(0.3, 0, 0.3, 0);

            // {0} is the series key and {1} the series total. With showPercents, "%" is only
            // appended to the total, so the data must already be percentages.
            String legendFormat = showPercents ? "{0} - {1}%" : "{0} - {1}";
            barPlotRenderer.setLegendItemLabelGenerator(new StandardCategorySeriesLabelGenerator(legendFormat) {
                @Override
                protected Object[] createItemArray(CategoryDataset dataset, int row) {
                    Object[] result = new Object[2];
                    result[0] = dataset.getRowKey(row);
                    double total = 0.0;
                    for (int i = 0; i < dataset.getColumnCount(); i++) {
                        Number n = dataset.getValue(row, i);
                        if (n != null) {
                            total += n.doubleValue();
                        }
                    }
                    result[1] = Math.ceil(total);
                    return result;
                }
            });
        }

        return chart;
    }


    protected JFreeChart createPieChart(final String chartTitle, final PieDataset dataset, final Color[] colors,
                                        final boolean showLegend, boolean showPercents, boolean has3DLook) {
        // create the chart
        final JFreeChart chart = ChartFactory.createPieChart(chartTitle, dataset, showLegend, true, false);

        chart.setAntiAlias(true);
        chart.setBorderVisible(true);
        chart.setBackgroundPaint(Color.WHITE);

        if (has3DLook) {
            chart.setBorderPaint(new java.awt.Color(153, 153, 153));    //greys
        }

        if (showLegend) {
            LegendTitle legend = chart.getLegend();

            if (has3DLook) {
                legend.setPosition(RectangleEdge.BOTTOM);
                legend.setBorder(0.3, 0, 0.3, 0);    //Show border around legend
            } else {
                legend.setPosition(RectangleEdge.RIGHT);
            }

        }

        final PiePlot pie = (PiePlot) chart.getPlot();

        if (has3DLook) {
            pie.setOutlinePaint(Color.WHITE);

            // {0} is the key, {1} the value and {2} the computed percentage.
            String labelFormat = showPercents ? "{0} - {2}" : "{0} - {1}";
            StandardPieSectionLabelGenerator generator = new StandardPieSectionLabelGenerator(labelFormat);
            pie.setLabelGenerator(generator);
            pie.setLegendLabelGenerator(generator);
        } else {
            // In the flat look, showPercents only appends "%" to the raw value, so values must
            // already be percentages.
            String labelFormat = showPercents ? "{1}%" : "{1}";
            pie.setLabelGenerator(new StandardPieSectionLabelGenerator(labelFormat));

            String legendFormat = showPercents ? "{0} - {1}%" : "{0} - {1}";
            pie.setLegendLabelGenerator(new StandardPieSectionLabelGenerator(legendFormat));
        }

        pie.setSectionOutlinePaint(Color.BLACK);
        // Keeps the pie round regardless of the chart's aspect ratio.
        pie.setCircular(true);

        // set section colors
        if (colors != null) {
            if (has3DLook) {
                // Each channel of the second color is shifted by 64 and wraps modulo 256. For
                // example, (200, 100, 50) gives (8, 164, 114), so bright channels turn dark.
                int count = 64; //color offset for the gradient's second color
                for (int i = 0; i < colors.length; ++i) {
                    //Gradient towards a shifted color
                    Color c = colors[i];
                    GradientPaint gradientPaint = new GradientPaint(0f, 0f, c, 0f, 0f,
                                                        new Color((c.getRed() + count) & 0xff,
                                                                (c.getGreen() + count) & 0xff,
                                                                (c.getBlue() + count) & 0xff));

                    pie.setSectionPaint(i, gradientPaint);
                }
            } else {
                for (int i = 0; i < colors.length; ++i) {
                    pie.setSectionPaint(i, colors[i]);
                }
            }
        }
        return chart;
    }

    /**
     * Maps "none", "low" and "medium" to 0, 1 and 2, matching case exactly. A missing, empty or
     * other value yields 3. The context is not read.
     */
    protected int parseTechLevel(ILegacyReportCreationContext context) {
        int level = 3;

        String stLevel = getProperty("technicalLevel");
        if (stLevel != null && stLevel.length() > 0) {
            if ("none".equals(stLevel)) {
                level = 0;
            } else if ("low".equals(stLevel)) {
                level = 1;
            } else if ("medium".equals(stLevel)) {
                level = 2;
            }
        }

        return level;
    }

    /**
     * Constructs a chart that uses data in the form of a time series.
     *
     * @param chartTitle  the title of the chart
     * @param xAxisLabel  the label for the x-axis
     * @param colors      the colors
     * @param yAxisLabel  the label for the y-axis
     * @param showLegend  whether or not to show the legend
     * @param data        the time series
     * @return the time series chart
     */
    protected JFreeChart createTimeSeriesChart(String chartTitle, String xAxisLabel, Color[] colors,
                                               final String yAxisLabel, final boolean showLegend,
                                               final TimeSeriesCollection... data) {
        // Only data[0] is drawn on the primary axis, so data must hold at least one collection.
        // Colors needs one entry per series in data[0], and at least two when a second dataset is
        // drawn.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart(chartTitle, xAxisLabel, yAxisLabel, data[0],
                showLegend, true, false);

        chart.setAntiAlias(true);
        //White border around the chart
        chart.setBorderPaint(new Color(255, 255, 255));
        chart.setBackgroundPaint(Color.WHITE);

        //Create integer tick units source
        final TickUnitSource tickUnitSource = NumberAxis.createIntegerTickUnits();

        final ValueAxis yAxis = chart.getXYPlot().getRangeAxis();
        // The value axis always spans at least 1 unit.
        yAxis.setAutoRangeMinimumSize(1);
        final XYPlot plot = chart.getXYPlot();

        double yAxisLowerBound = yAxis.getLowerBound();
        // A span that rounds to at most 1 is padded by 3 on each side, with the lower bound
        // clamped at 0. For example, 5 to 5.4 becomes 2 to 8.4, and 2 to 2.5 becomes 0 to 5.5.
        if (Math.round(yAxis.getUpperBound() - yAxisLowerBound) <= 1) {
            //If upperbound and lowerbound are roughly equivalent give a little 
            //breathing room to display a nice graph
            //If not enough buffer for the bottom bound just display at 0
            double newLowBound = yAxisLowerBound - 3 <= 0 ? 0 : yAxisLowerBound - 3;
            yAxis.setRange(newLowBound, yAxis.getUpperBound() + 3);
        } else {
            plot.getDomainAxis().setAutoRange(true);
        }

        //Integer ticks only
        yAxis.setStandardTickUnits(tickUnitSource);

        final XYItemRenderer renderer = plot.getRenderer();

        int count = data[0].getSeries().size();
        for (int i = 0; i < count; i++) {
            renderer.setSeriesPaint(i, colors[i]);
        }

        //Create a thick line for the series.
        while (count-- > 0) {
            renderer.setSeriesStroke(count, new BasicStroke(3.0f));
        }


        //If there is a second set of points for a second series put them in.
        //It is assumed that that second set will be in the second dataset.
        if (data.length == 2 && !data[1].getSeries().isEmpty()) {
            NumberAxis yAxis2 = new NumberAxis("");
            // The second axis is not forced to include zero, so it can zoom in on its own values.
            yAxis2.setAutoRangeIncludesZero(false);
            plot.setRangeAxis(1, yAxis2);
            plot.setDataset(1, data[1]);
            // Maps dataset 1 to axis 1 so the second series scales independently of the first.
            plot.mapDatasetToRangeAxis(1, 1);

            double yAxis2LowerBound = yAxis2.getLowerBound();
            // The lower bound is padded by 2 here, not 3, and the upper bound by 3. For example,
            // 10 to 10.5 becomes 8 to 13.5.
            if (Math.round(yAxis2.getUpperBound() - yAxis2LowerBound) <= 1) {
                //If upperbound and lowerbound are roughly equivalent give a little 
                //breathing room to display a nice graph
                //If not enough buffer for the bottom bound just display at 0
                double newLowBound = yAxis2LowerBound - 2 <= 0 ? 0 : yAxis2LowerBound - 2;
                yAxis2.setRange(newLowBound, yAxis2.getUpperBound() + 3);
            }
            yAxis2.setStandardTickUnits(tickUnitSource);

            //Renderer for the second dataset
            StandardXYItemRenderer standardXYItemRenderer2 = new StandardXYItemRenderer();

            standardXYItemRenderer2.setSeriesStroke(0, new BasicStroke(3.0f));
            // Keeps the second line unbroken across gaps between points.
            standardXYItemRenderer2.setPlotDiscontinuous(false);
            // The second dataset's line reuses colors[1], the same paint as the primary dataset's
            // second series.
            standardXYItemRenderer2.setSeriesPaint(0, colors[1]);
            plot.setRenderer(1, standardXYItemRenderer2);
        }

        if (showLegend) {
            LegendTitle theLegend = chart.getLegend();
            // Leaves 3 units of space below the legend only.
            theLegend.setMargin(0, 0, 3, 0);
            //No border around legend
            theLegend.setBorder(0, 0, 0, 0);
        }

        return chart;
    }

    /**
     * Retrieves the appropriate key section information EG: VulnerabilityIndex/PCIVulnerabilityIndex/VulnerabilityDetailListing.
     *
     * @param context the report context.
     * @param keySections the key sections.
     * @return the true if a key section was found. False otherwise.
     */
    @Override
    public boolean getKeySections(final ILegacyReportCreationContext context, final Map<String, String> keySections) {
        // Scans every section in the context, not only this one. Each recognized prefix is stored
        // as both key and value, so duplicates collapse into one entry. Entries already in the map
        // are kept, so the map must be mutable. Returns true if any recognized section exists,
        // even one whose prefix is empty and therefore adds no entry.
        boolean hasKeySection = false;

        Iterator iter = context.getSections();
        while (iter.hasNext()) {
            // Every element of the iterator must be an IReportSection, or this cast throws
            // ClassCastException.
            IReportSection sec = (IReportSection) iter.next();
            String prefix = "";
            if (sec instanceof VulnerabilityIndex) {
                prefix = VulnerabilityIndex.getSectionPrefix();
                hasKeySection = true;
            } else if (sec instanceof PCIVulnerabilityIndex) {
                prefix = PCIVulnerabilityIndex.getSectionPrefix();
                hasKeySection = true;
            } else if (sec instanceof SANSTop20VulnerabilityIndex) {
                prefix = SANSTop20VulnerabilityIndex.getSectionPrefix();
                hasKeySection = true;
            } else if (sec instanceof VulnerabilityDetailListing) {
                prefix = VulnerabilityDetailListing.getSectionPrefix();
                hasKeySection = true;
            }

            if (prefix.length() != 0) {
                keySections.put(prefix, prefix);
            }
        }

        return hasKeySection;
    }
}

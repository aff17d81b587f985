package com.belbeno.spring.jdbc.mapper.column;

/**
 * The mapping of one property to its column, written {@code map("property").to("column")}.
 */
public class ColumnMapping {

    private final String m_property;
    private final String m_column;

    public ColumnMapping(String property, String column) {
        m_property = property;
        m_column = column;
    }

    /**
     * @return a mapping of the property to the column of the same name, to be given another
     *         column with {@link #to(String)}
     */
    public static ColumnMapping map(String property) {
        return new ColumnMapping(property, property);
    }

    public ColumnMapping to(String column) {
        return new ColumnMapping(m_property, column);
    }

    public String getProperty() {
        return m_property;
    }

    public String getColumn() {
        return m_column;
    }
}

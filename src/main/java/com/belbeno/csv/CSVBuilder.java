package com.belbeno.csv;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Writes objects as CSV: a heading row of the (mapped) names of the getters marked with
 * {@link CSVColumnMapping}, in their order, then a row for each object with the string forms of
 * those getters' values (null gives an empty cell).
 */
public class CSVBuilder
{
    /**
     * Writes the objects, whose class is taken from the first one (an empty list writes nothing).
     */
    public <T> void buildCSV(List<T> objects, Writer writer, ICSVColumnNameMapper mapper) throws IOException, CSVProcessingException
    {
        if (objects.isEmpty())
            return;

        buildCSV(objects.get(0).getClass(), objects, writer, mapper);
    }

    /**
     * Writes the objects of the class; the heading row is written even when there is no object.
     */
    public <T> void buildCSV(Class<?> type, Collection<T> objects, Writer writer, ICSVColumnNameMapper mapper) throws IOException, CSVProcessingException
    {
        List<Method> getters = new ArrayList<>();
        for (Method method : type.getMethods())
        {
            if (method.isAnnotationPresent(CSVColumnMapping.class) && method.getParameterCount() == 0)
                getters.add(method);
        }
        getters.sort(Comparator.comparingInt(method -> method.getAnnotation(CSVColumnMapping.class).order()));

        CSVWriter csv = new CSVWriter(writer);
        for (Method getter : getters)
        {
            String name = getter.getAnnotation(CSVColumnMapping.class).name();
            csv.cell(mapper == null ? name : mapper.mapColumnName(name));
        }
        csv.endRow();

        for (T object : objects)
        {
            for (Method getter : getters)
            {
                try
                {
                    Object value = getter.invoke(object);
                    csv.cell(value == null ? null : value.toString());
                }
                catch (IllegalAccessException | InvocationTargetException exception)
                {
                    throw new CSVProcessingException("Could not read " + getter.getName() + " of " + object + ".", exception);
                }
            }
            csv.endRow();
        }
        csv.flush();
    }
}

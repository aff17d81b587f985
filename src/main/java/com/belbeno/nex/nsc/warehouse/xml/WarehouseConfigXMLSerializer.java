package com.belbeno.nex.nsc.warehouse.xml;

import com.belbeno.nex.nsc.warehouse.IdentifiableWarehouseConfig;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the configuration of the data warehouse export as the XML that
 * {@link WarehouseConfigXMLDeserializer} reads, without the password; no configuration is written as an
 * empty "WarehouseConfig" element.
 */
public class WarehouseConfigXMLSerializer
{
	public void export(IdentifiableWarehouseConfig config, Writer writer) throws IOException
	{
		if (config == null)
		{
			writer.write("<WarehouseConfig/>");
			writer.flush();
			return;
		}
		writer.write("<WarehouseConfig enabled=\"" + (config.isEnabled() ? "1" : "0") + "\"");
		writeAttribute(writer, "type", config.getSchemaType().getName());
		writeAttribute(writer, "server", config.getServer());
		writeAttribute(writer, "port", Integer.toString(config.getPort()));
		writeAttribute(writer, "database", config.getDatabase());
		writeAttribute(writer, "encrypt", config.isEncrypt() ? "1" : "0");
		writeAttribute(writer, "validate", config.isValidate() ? "1" : "0");
		Repeater repeater = config.getRepeater();
		if (repeater == null)
			writer.write("/>");
		else
		{
			DateFormatISO8601 iso8601 = new DateFormatISO8601();
			iso8601.setTimeZone(TimeUtils.GMT);
			writer.write("><Schedule");
			writeAttribute(writer, "type", ScheduleType.parseCode(repeater.getScheduleType()).getParseString());
			writeAttribute(writer, "interval", Integer.toString(repeater.getInterval()));
			writeAttribute(writer, "start", iso8601.format(repeater.getStartTime().getTime()));
			if (repeater.getNotValidAfter() != null)
				writeAttribute(writer, "notValidAfter", iso8601.format(repeater.getNotValidAfter().getTime()));
			writer.write("/></WarehouseConfig>");
		}
		writer.flush();
	}

	private static void writeAttribute(Writer writer, String name, String value) throws IOException
	{
		if (value == null)
			return;
		writer.write(" " + name + "=\"");
		XmlTreeWalker.convertToXmlEntities(value, writer);
		writer.write("\"");
	}
}

package com.belbeno.nexpose.datastore;

import com.belbeno.query.impl.parser.QueryParseException;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parser that creates prepared statement factories from an XML query file.
 *
 * Parses the given {@link Reader}, returning its queries mapped by name.
 * Note that all queries are immediately parsed.
 * Callers must close the reader once queries are parsed. This class does not close it.
 */
public class XMLPreparedStatementQueryParser 
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(XMLPreparedStatementQueryParser.class);

	public Map<String, LegacyPreparedStatementFactory> parse(Reader reader) throws QueryParseException {
		Map<String, LegacyPreparedStatementFactory> result = new HashMap<>();
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Both properties must be set before the stream reader is created to take effect.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Prevent XXE by disabling DTD object resolution
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			
			XMLStreamReader xsr = factory.createXMLStreamReader(reader);
			
			String name = null;
			try {
				// Only Query and Statement start tags matter, and nesting is not checked. A
				// Statement pairs with the most recent Query name.
				while (xsr.hasNext()) {
					if (xsr.next() == XMLStreamReader.START_ELEMENT) {
						switch (xsr.getName().getLocalPart()) {
							case "Query":
								// A pending name here means the previous query had no statement
								if (name != null)
									LOGGER.warn("The query {} encountered during parsing does not have a statement defined.", name);
								
								// Null when the attribute is absent, in which case the following
								// Statement is skipped.
								name = xsr.getAttributeValue(null, "name");
								break;
							case "Statement":
								if (name != null) {
									// A later query with the same name in one file replaces the
									// earlier one. getElementText fails if Statement holds child
									// elements, and building the factory parses bind names at
									// once.
									result.put(name, 
											new LegacyPreparedStatementFactory(name, xsr.getElementText().trim()));
								}else LOGGER.warn("A query was encountered during parsing without a valid name, skipping.");
								name = null;
								break;
						}
					}
				}
			}finally {
				// Closing the stream reader does not close the underlying Reader, which stays with
				// the caller.
				xsr.close();
			}
		} catch (XMLStreamException|FactoryConfigurationError e) {
			// FactoryConfigurationError is an Error, so it is caught explicitly
			throw new QueryParseException(e);
		} 
		
		return result;
	}
}

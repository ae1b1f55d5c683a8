// Stand-in for the maker's DataObject-to-XML writer. Written from the callers in src/main/java.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class Do2XmlConverter {

	private Do2XmlConverter() {
	}

	/**
	 * Writes &lt;rootName&gt; holding one empty element per row, named after its table, with the
	 * row's non-null columns as attributes (lower-case names when lowerCaseColumns), table after
	 * table in the object's order; UTF-8 with an XML declaration.
	 */
	public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean lowerCaseColumns) throws XMLStreamException {
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement(rootName);
		if (dataObject != null) {
			for (String table : dataObject.getTableNames()) {
				Iterator<Row> it = dataObject.getRows(table);
				while (it.hasNext()) {
					Row row = it.next();
					w.writeEmptyElement(table);
					for (String col : row.getColumns()) {
						Object v = row.get(col);
						if (v != null) {
							w.writeAttribute(lowerCaseColumns ? col.toLowerCase(Locale.ROOT) : col, v.toString());
						}
					}
				}
			}
		}
		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
	}
}

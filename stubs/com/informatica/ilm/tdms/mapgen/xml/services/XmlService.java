/*
 * Stand-in for the mapping generator's XML file service (com.informatica.ilm.tdms.mapgen.xml.services).
 * Not the real product: opens and closes StAX writers on files, nothing more.
 */
package com.informatica.ilm.tdms.mapgen.xml.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlService {

	/** The file stream under each open writer; XMLStreamWriter.close() does not close it. */
	private final Map<XMLStreamWriter, OutputStream> streams = new IdentityHashMap<XMLStreamWriter, OutputStream>();

	public XmlService() {
	}

	/**
	 * Opens a UTF-8 writer on the file, creating its folder and replacing an earlier file. The
	 * caller writes the whole document (a JAXB marshaller writes the XML declaration itself).
	 */
	public XMLStreamWriter getXMLStreamWriter(String fileName) throws IOException, XMLStreamException {
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			synchronized (streams) {
				streams.put(writer, out);
			}
			return writer;
		} catch (XMLStreamException e) {
			out.close();
			throw e;
		}
	}

	/** Flushes and closes the writer and the file under it. */
	public void closeStreamWriter(XMLStreamWriter writer) throws IOException, XMLStreamException {
		if (writer == null) {
			return;
		}
		OutputStream out;
		synchronized (streams) {
			out = streams.remove(writer);
		}
		try {
			writer.flush();
			writer.close();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}

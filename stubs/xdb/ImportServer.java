/*
 * Stand-in for the external XML store's import server (destinations with STORAGE_TYPE=EMC_XDB). Not the real
 * server: it imports nothing. It watches the incoming folder for import tickets (<name>_import_ticket.xml) and
 * answers each (again when it is written again) in the outgoing folder with <name>_import_ticket_done.xml,
 * written under another name and then renamed: status done when the zip the ticket names (systemid, beside the
 * ticket) exists and reads as a zip, otherwise status failed with an error whose message says so. A ticket that
 * does not parse yet is read again. Start: main(incoming, outgoing), or start(incoming, outgoing) on a background
 * thread (stopped by interrupt).
 */
package xdb;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

public class ImportServer implements Runnable {

	private final File incoming;
	private final File outgoing;
	/** The tickets answered, with the time each was written (a ticket written again is answered again). */
	private final Map<String, Long> answered = new HashMap<String, Long>();

	public ImportServer(File incoming, File outgoing) {
		this.incoming = incoming;
		this.outgoing = outgoing;
	}

	public static void main(String[] args) {
		System.out.println("Import server stand-in: answering the tickets of " + args[0] + " in " + args[1]);
		new ImportServer(new File(args[0]), new File(args[1])).run();
	}

	public static Thread start(File incoming, File outgoing) {
		Thread thread = new Thread(new ImportServer(incoming, outgoing), "import server");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public void run() {
		try {
			while (true) {
				File[] tickets = incoming.listFiles();
				for (int i = 0; tickets != null && i < tickets.length; i++) {
					Long written = tickets[i].lastModified();
					String name = tickets[i].getName();
					if (name.endsWith("_import_ticket.xml") && !written.equals(answered.get(name))) {
						answer(name, written);
					}
				}
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			// stopped
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void answer(String ticket, Long written) throws IOException {
		String zip;
		try {
			zip = XPathFactory.newInstance().newXPath().evaluate("/ticket/task/import/systemid",
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(incoming, ticket)));
		} catch (Exception e) {
			return; // not fully written yet
		}
		String result = "<status>done</status><errors/>";
		try {
			new ZipFile(new File(incoming, zip)).close();
		} catch (IOException e) {
			result = "<status>failed</status><errors><error><message><![CDATA[Import of " + zip + " failed: no readable zip"
					+ "]]></message><exception><![CDATA[" + e + "]]></exception></error></errors>";
		}
		File part = new File(outgoing, ticket + ".part");
		Files.write(part.toPath(), ("<ticket><result>" + result + "</result></ticket>").getBytes(StandardCharsets.UTF_8));
		Files.move(part.toPath(), new File(outgoing, ticket.replace(".xml", "_done.xml")).toPath(),
				StandardCopyOption.ATOMIC_MOVE);
		answered.put(ticket, written);
	}
}

/*
 * Builds and sends one message per call through JavaMail. Both public entry points pass into send,
 * which makes a fresh Session from the per-call host and the configured port, fills in sender,
 * recipients, subject and date, then picks a plain text body or a text-plus-attachment multipart.
 * The setters replace the system-property defaults, and because send reads the fields each time,
 * later sends use the new values.
 */
package com.vallaza.services;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends mail through an SMTP host (bean "amEmailEngine"). The host passed by a caller wins; a
 * blank one falls back to the smtpHost property (setting smtp.host), the port is smtpPort
 * (setting smtp.port). Recipient lists are separated by commas or semicolons.
 */
public class EmailService {

	private static final Log log = LogFactory.getLog(EmailService.class);

	private String smtpHost = System.getProperty("smtp.host", "localhost");

	/**
	 * Parsed when the object is constructed, so a non-numeric smtp.port makes construction throw
	 * NumberFormatException.
	 */
	private int smtpPort = Integer.parseInt(System.getProperty("smtp.port", "25").trim());

	private String defaultFrom = System.getProperty("mail.from", "archive@localhost");

	public void notify(String host, String subject, String body, String from, String to, String cc)
			throws MessagingException {
		send(host, subject, body, from, to, cc, null, null);
	}

	public void notifyWithAttachment(String host, String subject, String body, String from, String to,
			String cc, String location, String fileName) throws MessagingException {
		send(host, subject, body, from, to, cc, location, fileName);
	}

	private void send(String host, String subject, String body, String from, String to, String cc,
			String location, String fileName) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", isBlank(host) ? smtpHost : host.trim());
		props.put("mail.smtp.port", String.valueOf(smtpPort));
		// Both timeouts are in milliseconds: an unreachable or silent host makes the send fail
		// after about 30 seconds.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(isBlank(from) ? defaultFrom : from.trim()));
		// parse throws when to is blank, so nothing is sent without a TO recipient, while a blank
		// cc is simply skipped.
		message.setRecipients(Message.RecipientType.TO, parse(to));
		if (!isBlank(cc)) {
			message.setRecipients(Message.RecipientType.CC, parse(cc));
		}
		message.setSubject(subject == null ? "" : subject);
		message.setSentDate(new Date());
		// A null fileName selects the plain text body even when a location is given.
		if (fileName == null) {
			message.setText(body == null ? "" : body);
		} else {
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body == null ? "" : body);
			// With a null location, fileName is taken as is, relative to the working directory or
			// as an absolute path.
			File file = location == null ? new File(fileName) : new File(location, fileName);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new FileDataSource(file)));
			// Only the last path element is shown to the recipient: location "/tmp" with fileName
			// "out/a.csv" is named "a.csv".
			attachment.setFileName(file.getName());
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(text);
			multipart.addBodyPart(attachment);
			message.setContent(multipart);
		}
		Transport.send(message);
		log.debug("Mail \"" + subject + "\" sent to " + to);
	}

	private static InternetAddress[] parse(String addresses) throws MessagingException {
		if (isBlank(addresses)) {
			throw new MessagingException("No recipient given");
		}
		return InternetAddress.parse(addresses.replace(';', ','));
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public void setDefaultFrom(String defaultFrom) {
		this.defaultFrom = defaultFrom;
	}
}

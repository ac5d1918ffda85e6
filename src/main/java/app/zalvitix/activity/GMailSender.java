/*
 * Builds one mail Session at construction and sends plain-text messages through it. The sender
 * object is also the Session's Authenticator, so each authenticated send asks
 * getPasswordAuthentication for the stored user and password.
 */
package app.zalvitix.activity;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

// Sends mail from a Gmail account over authenticated SMTP. The server is Gmail's unless the
// gmail.smtp.host and gmail.smtp.port settings name another.
public class GMailSender extends javax.mail.Authenticator {
	private final String user;
	private final String password;
	private final Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", System.getProperty("gmail.smtp.host", "smtp.gmail.com"));
		// Port 587 with STARTTLS enabled below: the connection starts unencrypted and is upgraded
		// before login.
		props.setProperty("mail.smtp.port", System.getProperty("gmail.smtp.port", "587"));
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.starttls.enable", "true");
		// Passing this makes the session call getPasswordAuthentication when the server asks for
		// login, because mail.smtp.auth is true.
		session = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	public synchronized void sendMail(String subject, String body, String sender,
			String recipients) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject);
		message.setText(body);
		// recipients may hold several addresses separated by commas; a malformed one throws before
		// anything is sent.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}

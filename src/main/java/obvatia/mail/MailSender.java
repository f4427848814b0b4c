package obvatia.mail;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class MailSender provides functionality for easy sending of emails.<br>
 * Usage:<br>
 * MailSender mailSender = new MailSender();<br>
 * mailSender.setSmtpServer(this.getServletContext().getInitParameter("ad.auth.mailsender.smtpserver"));<br>
 * mailSender.setUserName("username");<br>
 * mailSender.setPassword("password");<br>
 * ...<br>
 * mailSender.sendEmail(to, cc, bcc, from, title, text);<br>
 * or:<br>
 * mailSender.sendEmail(to, cc, null, from, title, text);<br>
 * or<br>
 * mailSender.sendEmail(to, null, null, from, title, text);<br>
 */
public class MailSender {
	private static final Logger logger = LogManager.getLogger(MailSender.class);
	private String smtpServer;
	private int mailPort;
	private String userName;
	private String password;
	private boolean useSTARTTLS;
	private boolean debug;

	public void setDebug(boolean debug){
		this.debug = debug;
	}

	/**
     * Sending message via SMTP
     * Message header:
     * Using the default charset UTF-8.
     * 
     * @param to
     *            recipient address
     * @param from
     *            sender address
     * 
     *            The fields CC and BCC may be omitted but not to and from.
     * @param subject
     *            Subject of email
     * @param message
     *            Message body
     * 
     * @throws SendEmailException
     * 
     */
	public void sendEmail(String to, String from, String subject, String message) throws SendEmailException {
		// Wraps the single recipient, and passes null cc, bcc and attachments.
		sendEmail(new String[] { to }, null, null, from, subject, message);
	}

	/**
	 * Sending message via SMTP<br>
	 * Message header:
	 * Using the default charset UTF-8.
	 * 
	 * @param to
	 *            recipient addresses
	 * @param cc
	 *            cc addresses
	 * @param bcc
	 *            bcc addresses
	 * @param from
	 *            sender address
	 * 
	 * The fields CC and BCC may be omitted but not to and from.
	 * @param subject
	 *            Subject of email.
	 * @param messageBody
	 *            Message body.
	 * 
	 * @throws SendEmailException
	 * 
	 */
	public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String messageBody) throws SendEmailException {
		// The cast chooses the String[] attachments overload. A bare null would match both the
		// String and String[] overloads and not compile.
		sendEmail(to, cc, bcc, from, subject, messageBody, (String[])null);
	}

	/**
     * Sending message via SMTP
     * Message header:
     * Using the default charset UTF-8.
     * 
     * @param to
     *            addresses
     * @param cc
     *            addresses
     * @param bcc
     *            addresses
     * @param from
     *            address of the sender
     *            
     *            The fields cc and bcc can be null.
     * @param subject
     *            Subject of the email
     * @param body
     *            Message body
     * @param fileName
     *            String with file name
     */
    public void 
    sendEmail(String[] to, String[]cc, String[] bcc, String from, String subject, String body, String fileName) throws SendEmailException {
		// A null fileName means no attachments; otherwise it is wrapped as a one-element array.
		String[] attachments = null;
		if (fileName != null) {
			attachments = new String[1];
			attachments[0] = fileName;
		}
		sendEmail(to, cc, bcc, from, subject, body, attachments);
	}
	
    /**
     * Sending message via SMTP
     * Message header:
     * Using the default charset UTF-8.
     * 
     * @param to
     *            addresses
     * @param cc
     *            addresses
     * @param bcc
     *            addresses
     * @param from
     *            address of the sender
     *            
     *            The fields cc and bcc can be null.
     * @param subject
     *            Subject of the email
     * @param body
     *            Message body
     * @param attachments
     *            String array with file names
     */
    public void 
    sendEmail(String[] to, String[]cc, String[] bcc, String from, String subject, 
              String body, String[] attachments) throws SendEmailException {
    	// setSmtpServer() must be called before any send, otherwise IllegalArgumentException is
    	// thrown.
    	if (smtpServer == null) {
			throw new IllegalArgumentException("smtpServer is not set. Call first the setSmtpServer() method.");
		}
		// Port 0 means unset and becomes 25. The default is written back to the field, so
		// getMailPort() returns 25 after the first send.
		if (mailPort == 0) {
			mailPort = 25;
		}
		// Must run after the port default, because it copies mailPort into the properties.
		Properties prop = configureSMTPSettings();
		Session session = null;
		Transport transport = null;
		try {
			session = configureSession(prop);
			transport = session.getTransport("smtp");			
			// Logs the full subject and body at debug level before any address is parsed.
			logger.debug("Sending email... from={} to={} cc={} bcc={} subject={} body={} attachments={}", 
					from, getAddressString(to), getAddressString(cc), getAddressString(bcc), subject, body, getAddressString(attachments));
			MimeMessage msg = new MimeMessage(session);
			InternetAddress addrFrom = null;
			InternetAddress[] addrTo = null;
			InternetAddress[] addrCC = null;
			InternetAddress[] addrBCC = null;
			addrFrom = new InternetAddress(from);
			// A null or empty to array throws IllegalArgumentException, which is unchecked and is
			// not wrapped. An empty cc or bcc array fails the same way, but null is allowed.
			addrTo = getAddressArray(to);

			if (cc != null) {
				addrCC = getAddressArray(cc);
			}
			if (bcc != null) {
				addrBCC = getAddressArray(bcc);
			}
			msg.setFrom(addrFrom);
			msg.addRecipients(Message.RecipientType.TO, addrTo);

			if (addrCC != null) {
				msg.addRecipients(Message.RecipientType.CC, addrCC);
			}

			if (addrBCC != null) {
				msg.addRecipients(Message.RecipientType.BCC, addrBCC);
			}

			// A null subject or body is sent as an empty string rather than failing.
			if (subject == null) {
				subject = "";
			}
			msg.setSubject(subject, "UTF-8");

			MimeBodyPart mbp1 = new MimeBodyPart();
			if (body == null) {
				body = "";
			}

			mbp1.setText(body, "UTF-8");
	
			// Create the Multipart.
			// Add BodyParts to it.
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(mbp1);
	
			// Check if there are attachments
			if (attachments != null) {
				// Each file is read when the message is sent, not here. The part name is the last
				// path element, so "/tmp/report.pdf" is attached as "report.pdf".
				for (int a = 0; a < attachments.length; a++) {
					String fileName = attachments[a];
					MimeBodyPart mbp2 = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(fileName);
					mbp2.setDataHandler(new DataHandler(fds));
					mbp2.setFileName(fds.getName());
					mp.addBodyPart(mbp2);
				}
			}
			
			msg.setContent(mp);
			msg.setSentDate(new Date());
			transport.addTransportListener(new MyTransportListener());
			transport.connect(smtpServer, mailPort, getUserName(), getPassword());
			// getAllRecipients includes BCC addresses, so they receive the mail even though they
			// are not listed to others.
			transport.sendMessage(msg, msg.getAllRecipients());
			logger.debug("Email sent successfully! from={} to={} cc={} bcc={} subject={} body={} attachments={}", 
					from, getAddressString(to), getAddressString(cc), getAddressString(bcc), subject, body, getAddressString(attachments));
			
		} catch (MessagingException e) {
			// A malformed address also ends up here, because AddressException extends
			// MessagingException. Only the class name and message are kept.
			throw new SendEmailException(e.getClass().getName() + " " + e.getMessage());
		} finally {
			// This runs even when getTransport or connect failed, so transport may be null or
			// never connected.
			releaseSMTPConnection(transport);
		}
    }

	/**
	 * Close failures are only logged, so they never replace the exception already thrown from
	 * sendEmail.
	 */
	private void releaseSMTPConnection(Transport transport) {
		try {
			if (transport != null) {
				transport.close();
			}
		} catch (MessagingException mex) {
			logger.error("An exception occurred while trying to close the SMTP connection: ", mex);
		}
	}

	private Properties configureSMTPSettings() {
		// A fresh object for each send, so no entry stays for later calls or other instances.
		Properties prop = new Properties();
		prop.put("mail.smtp.host", smtpServer);
		prop.put("mail.smtp.port", "" + mailPort);
		prop.put("mail.transport.protocol", "SMTP");
		if(useSTARTTLS)
	    {
	        prop.put("mail.smtp.starttls.enable","true");
	        prop.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.3");
	        prop.put("mail.smtp.ssl.checkserveridentity", "true");
	    }
		prop.put("mail.smtp.class", "com.sun.mail.smtp.SMTPTransport");
		prop.put("mail.smtp.auth", "true");
		return prop;
	}

	private Session configureSession(Properties prop) throws NoSuchProviderException {
		Session session = Session.getInstance(prop, null);

		session.setDebug(debug);
		Provider[] providers = session.getProviders();

		Provider provider = null;

		// Takes the first provider whose protocol is "smtp", ignoring case. If none matches, null
		// is passed to setProvider.
		for (int i = 0; i < providers.length; i++) {
			if ("smtp".equalsIgnoreCase(providers[i].getProtocol())) {
				provider = providers[i];

				break;
			}
		}
		session.setProvider(provider);
		return session;
	}
     
    /**
     * Set the value of smtpServer
     * @param newSmtpServer
     */
    public void setSmtpServer(String newSmtpServer) {
        smtpServer = newSmtpServer;
    }
    
    /**
     * @return the smtpServer
     */
    public String getSmtpServer() {
        return smtpServer;
    }

    public void setMailPort(int mailPort) {
        this.mailPort = mailPort;
    }

    public int getMailPort() {
        return mailPort;
    }

    /**
     * Set the value of user
     * @param newUserName
     *            New value of user
     */
    public void setUserName(String newUserName) {
    	userName = newUserName;
    }

    /**
     * Get the value of user
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the value of password
     * @param newPassword
     *            New password
     */
    public void setPassword(String newPassword) {
        password = newPassword;
    }

    /**
     * Get password
     *
     */
    public String getPassword() {
        return password;
    }
    
	private InternetAddress[] getAddressArray(String[] address) throws AddressException {
		if (address == null) {
			throw new IllegalArgumentException("Param address[] at getAddressArray() is null");
		}
		if (address.length == 0) {
			throw new IllegalArgumentException("Param address[] at getAddressArray() is with 0 length");
		}
		InternetAddress[] addrArray = new InternetAddress[address.length];
		for (int i = 0; i < address.length; i++) {
			addrArray[i] = new InternetAddress(address[i]);
		}
		return addrArray;
	}

	/**
	 * Joins entries with commas for log output only, so {"a","b"} becomes "a,b" and null becomes
	 * "".
	 */
	private String getAddressString(String[] address) {
		if (address == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < address.length; i++) {
			if (i != 0) {
				builder.append(",");
			}
			builder.append(address[i]);
		}
		return builder.toString();
	}


    protected void invalideAdressFound(String str) throws SendEmailException {
        throw new SendEmailException("Message not delivered " + str);
    }

    public boolean isUseSTARTTLS() {
        return useSTARTTLS;
    }

    public void setUseSTARTTLS(boolean useSTARTTLS) {
        this.useSTARTTLS = useSTARTTLS;
    }

	/**
	 * Only logs at debug level and never changes the outcome of a send; errors still come from
	 * sendMessage.
	 */
	private static class MyTransportListener implements TransportListener {
		private static String tabStr = "    {}";

		public void messageNotDelivered(TransportEvent e) {
			Address[] invalid = e.getInvalidAddresses();
			if (invalid != null) {
				logger.debug(tabStr, e.getMessage());
			}
		}

		/**
		 * Logs when the event carries valid sent addresses.
		 */
		public void messageDelivered(TransportEvent e) {
			Address[] valid = e.getValidSentAddresses();
			if (valid != null) {
				logger.debug(tabStr, e.getMessage());
			}
		}

		public void messagePartiallyDelivered(TransportEvent e) {
			Address[] unsent = e.getValidUnsentAddresses();
			if (unsent != null) {
				for (int i = 0; i < unsent.length; i++) {
					logger.debug(tabStr, unsent[i]);
				}
			}
			Address[] invalid = e.getInvalidAddresses();
			if (invalid != null) {
				logger.debug(tabStr, e.getMessage());
			}
		}
	}
}

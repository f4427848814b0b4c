/*
 * A checked exception carrying only a message, thrown by MailSender's sendEmail when a send fails.
 */
package obvatia.mail;

/**
 * Thrown by MailSender when an email could not be sent.<br>
 * The message names the JavaMail exception that caused it.
 */
public class SendEmailException extends Exception {
	private static final long serialVersionUID = 1L;

	public SendEmailException(String message) {
		super(message);
	}
}

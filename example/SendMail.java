/*
 * Sends one email from the command line: the first four arguments set up a MailSender, the next
 * four and any files go to sendEmail, and a failure prints its message and exits with status 1.
 */
import java.util.Arrays;

import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;

/**
 * Example caller of MailSender, run with the JDK's single-file launcher.<br>
 * Usage:<br>
 * java -cp CLASSPATH example/SendMail.java SERVER PORT USER PASSWORD FROM TO[,TO...] SUBJECT BODY [FILE...]
 */
public class SendMail {
	public static void main(String[] args) {
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(args[0]);
		mailSender.setMailPort(Integer.parseInt(args[1]));
		mailSender.setUserName(args[2]);
		mailSender.setPassword(args[3]);
		// Every argument after BODY is a file path; with exactly eight arguments the array is
		// empty and nothing is attached.
		String[] files = Arrays.copyOfRange(args, 8, args.length);
		try {
			// TO is split on commas, so "a,b" gives two recipients; Cc and Bcc stay null.
			mailSender.sendEmail(args[5].split(","), null, null, args[4], args[6], args[7], files);
			System.out.println("Sent to " + args[5]);
		} catch (SendEmailException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}

package obvatia.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * Sends through MailSender to subethasmtp's Wiser, a real SMTP server started in the test JVM on a
 * loopback port, which checks the user name and password.
 */
public class MailSenderTest {
	private static final String FROM = "joe@example.org";
	private static final String TO = "ann@example.org";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Wiser wiser = new Wiser();
	private MailSender sender;

	@Before
	public void startServer() throws IOException {
		wiser.getServer().setAuthenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password) -> {
			if (!"joe".equals(user) || !"secret".equals(password)) {
				throw new LoginFailedException();
			}
		}));
		sender = sender(listen(wiser.getServer()));
	}

	@After
	public void stopServer() {
		wiser.stop();
	}

	@Test
	public void sendsToOneRecipient() throws Exception {
		sender.sendEmail(TO, FROM, "Grüße", "Viele Grüße");
		assertEquals(1, wiser.getMessages().size());
		WiserMessage received = wiser.getMessages().get(0);
		assertEquals(FROM, received.getEnvelopeSender());
		assertEquals(TO, received.getEnvelopeReceiver());
		assertEquals("Grüße", received.getMimeMessage().getSubject());
		assertEquals("Viele Grüße", received().getBodyPart(0).getContent());
	}

	@Test
	public void sendsToCcAndBccWithoutListingBcc() throws Exception {
		sender.sendEmail(new String[] {TO, "bob@example.org"}, new String[] {"cat@example.org"},
				new String[] {"dan@example.org"}, FROM, "Subject", "Body");
		Set<String> receivers = new HashSet<>();
		for (WiserMessage received : wiser.getMessages()) {
			receivers.add(received.getEnvelopeReceiver());
		}
		assertEquals(new HashSet<>(Arrays.asList(TO, "bob@example.org", "cat@example.org", "dan@example.org")), receivers);
		MimeMessage message = wiser.getMessages().get(0).getMimeMessage();
		assertEquals("cat@example.org", message.getHeader("Cc", ","));
		assertNull(message.getHeader("Bcc"));
		assertFalse(new String(wiser.getMessages().get(0).getData(), "UTF-8").contains("dan@"));
	}

	@Test
	public void attachesOneFile() throws Exception {
		File file = file("report.txt", "report");
		sender.sendEmail(new String[] {TO}, null, null, FROM, "Subject", "Body", file.getPath());
		assertAttached(file);
	}

	@Test
	public void attachesSeveralFiles() throws Exception {
		File text = file("notes.txt", "notes");
		File data = file("data.bin", "\u0000\u00ff\r\n");
		sender.sendEmail(new String[] {TO}, null, null, FROM, "Subject", "Body", new String[] {text.getPath(), data.getPath()});
		assertAttached(text, data);
	}

	@Test
	public void reportsFailures() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new MailSender().sendEmail(TO, FROM, "Subject", "Body"));
		assertThrows(IllegalArgumentException.class, () -> sender.sendEmail(new String[0], null, null, FROM, "Subject", "Body"));
		String malformed = assertThrows(SendEmailException.class, () -> sender.sendEmail("ann@@example", FROM, "Subject", "Body")).getMessage();
		assertTrue(malformed, malformed.startsWith("javax.mail.internet.AddressException "));
		sender.setPassword("wrong");
		String refused = assertThrows(SendEmailException.class, () -> sender.sendEmail(TO, FROM, "Subject", "Body")).getMessage();
		assertTrue(refused, refused.startsWith("javax.mail.AuthenticationFailedException "));
		assertTrue(wiser.getMessages().isEmpty());
	}

	@Test
	public void printsConversationWhenDebugging() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			sender.setDebug(true);
			sender.sendEmail(TO, FROM, "Subject", "Body");
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("MAIL FROM:<" + FROM + ">"));
	}

	@Test
	public void sendsOverSTARTTLSAndLeavesOtherSendersPlain() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/server.p12"), KEYSTORE_PASSWORD);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		SMTPServer server = new SMTPServer(new SimpleMessageListenerAdapter(wiser)) {
			@Override
			public SSLSocket createSSLSocket(Socket socket) throws IOException {
				SSLSocket secured = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
				secured.setUseClientMode(false);
				return secured;
			}
		};
		server.setEnableTLS(true);
		server.setRequireTLS(true);
		int port = listen(server);
		SSLContext jvmDefault = SSLContext.getDefault();
		try {
			MailSender secure = sender(port);
			secure.setUseSTARTTLS(true);
			// The JVM's trust store does not hold the self-signed certificate.
			assertThrows(SendEmailException.class, () -> secure.sendEmail(TO, FROM, "Subject", "Body"));
			SSLContext.setDefault(tls);
			// The certificate names localhost, not the address.
			assertThrows(SendEmailException.class, () -> secure.sendEmail(TO, FROM, "Subject", "Body"));
			secure.setSmtpServer("localhost");
			secure.sendEmail(TO, FROM, "Subject", "Body");
			assertEquals(1, wiser.getMessages().size());
			assertThrows(SendEmailException.class, () -> sender(port).sendEmail(TO, FROM, "Subject", "Body"));
		} finally {
			SSLContext.setDefault(jvmDefault);
			server.stop();
		}
	}

	/** Starts the server on a free loopback port and returns that port. */
	private static int listen(SMTPServer server) throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			server.setPort(free.getLocalPort());
		}
		server.setBindAddress(InetAddress.getLoopbackAddress());
		server.start();
		return server.getPort();
	}

	/** A sender set up as a caller sets it up. */
	private static MailSender sender(int port) {
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(InetAddress.getLoopbackAddress().getHostAddress());
		mailSender.setMailPort(port);
		mailSender.setUserName("joe");
		mailSender.setPassword("secret");
		return mailSender;
	}

	private File file(String name, String content) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
		return file;
	}

	/** The parts of the first mail received. */
	private Multipart received() throws Exception {
		return (Multipart) wiser.getMessages().get(0).getMimeMessage().getContent();
	}

	/** Checks that the first mail received holds the body and then each file, named and intact. */
	private void assertAttached(File... files) throws Exception {
		Multipart parts = received();
		assertEquals(files.length + 1, parts.getCount());
		for (int i = 0; i < files.length; i++) {
			BodyPart part = parts.getBodyPart(i + 1);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			part.getDataHandler().writeTo(content);
			assertEquals(files[i].getName(), part.getFileName());
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), content.toByteArray());
		}
	}
}

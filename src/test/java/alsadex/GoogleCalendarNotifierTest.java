/*
 * Runs the notifier's refresh jobs over real HTTP against GoogleCalendarStub, which is started
 * once per class as a separate JVM. Startup waits for the stub's port line, routes this JVM's HTTP
 * and HTTPS traffic through the stub, and trusts its keystore; the same flags are kept for the
 * child JVM of the last test. Each test rewrites events.txt, which the stub rereads at every
 * request, and alsadex.cfg. Each test then calls the notifier's private methods by reflection.
 */
package alsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the notifier's calendar jobs with the real gdata client against the stand-in in stubs/. */
public class GoogleCalendarNotifierTest {
	private static final String ACCOUNT = "me@example.com";
	private static final String PWD = "secret";
	private static final Path EVENTS = Path.of("events.txt").toAbsolutePath();
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	private static final AtomicInteger signIns = new AtomicInteger();
	private static Process stub;
	private static String[] proxy;

	@BeforeClass
	public static void startStub() throws Exception {
		// Creates or empties the events file that the stub reads at each request.
		Files.writeString(EVENTS, "");
		stub = new ProcessBuilder(JAVA, "../stubs/GoogleCalendarStub.java", "0", "google-stub.p12", "stubpass", ACCOUNT, PWD, EVENTS.toString())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line;
		// Skips earlier output, such as keytool's, which redirectErrorStream merges in; if the
		// stub ends first, readLine gives null and startup fails with a NullPointerException.
		while (!(line = out.readLine()).startsWith("GoogleCalendarStub listening on port ")) {
		}
		String port = line.substring(line.lastIndexOf(' ') + 1);
		proxy = new String[] { "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port, "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + port,
				"-Djavax.net.ssl.trustStore=google-stub.p12", "-Djavax.net.ssl.trustStorePassword=stubpass" };
		for (String p : proxy) {
			// Drops the -D and splits at the first = only, into a property name and value.
			String[] kv = p.substring(2).split("=", 2);
			System.setProperty(kv[0], kv[1]);
		}
		// Keeps draining the stub's output so its prints never block on a full pipe, and counts
		// each sign-in: line; as a daemon, it does not hold the JVM open.
		Thread counter = new Thread(() -> out.lines().filter(l -> l.startsWith("sign-in: ")).forEach(l -> signIns.incrementAndGet()));
		counter.setDaemon(true);
		counter.start();
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Test
	public void refreshReadsTodayTomorrowAndTheWeek() throws Exception {
		LocalDate today = LocalDate.now();
		Files.writeString(EVENTS, today + "T09:30 Dentist\n" + today.plusDays(1) + "T14:00 Team meeting\n"
				+ today.plusDays(3) + "T18:15 Football\n" + today.plusDays(10) + "T08:00 Holiday\n");
		GoogleCalendarNotifier notifier = notifierFor(PWD);
		call(notifier, "refreshCalendar");
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		// Each event shows only under its own heading, and the one 10 days ahead is left out, so
		// every count is 1; dates print as yyyy/MM/dd.
		assertEquals("Events for today (1)\n\n" + f.format(today) + " 09:30 - Dentist\n\n"
				+ "Events for tomorrow (1)\n\n" + f.format(today.plusDays(1)) + " 14:00 - Team meeting\n\n"
				+ "Events within 5 days (1)\n\n" + f.format(today.plusDays(3)) + " 18:15 - Football\n", call(notifier, "getAllEvents"));
	}

	@Test
	public void refreshPeriodNeverStartsNoTimer() throws Exception {
		GoogleCalendarNotifier notifier = notifierFor(PWD);
		// Refresh hours are 0 here, so no timer may sign in again: the stub's sign-in count must
		// stay the same for two seconds.
		int before = signIns.get();
		call(notifier, "startRefreshThread");
		Thread.sleep(2000);
		assertEquals(before, signIns.get());
	}

	@Test
	public void refusedSignInShowsTheErrorAndEnds() throws Exception {
		GoogleCalendarNotifier notifier = notifierFor("wrong");
		AtomicReference<Throwable> ended = new AtomicReference<>();
		// Allows every permission but turns System.exit into a SecurityException carrying the
		// status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The refresh runs on its own thread so that this thread can find and confirm the
			// error box it shows.
			Thread refresh = new Thread(() -> {
				try {
					call(notifier, "refreshCalendar");
				} catch (Exception ex) {
					// Method.invoke wraps what the method throws in an InvocationTargetException,
					// so the cause is the SecurityException raised by the exit check.
					ended.set(ex.getCause());
				}
			});
			refresh.start();
			String msg = OptionsDlgTest.answer(JOptionPane.OK_OPTION);
			refresh.join(10000);
			assertTrue(msg, msg.startsWith("Error! ") && msg.contains("Invalid credentials"));
			assertEquals("exit 51", ended.get().getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void programQuitsWhenThereAreNoEvents() throws Exception {
		Files.writeString(EVENTS, LocalDate.now().plusDays(10) + "T08:00 Holiday\n");
		Config.create(ACCOUNT, PWD, 0, true, false);
		ProcessBuilder pb = new ProcessBuilder(JAVA);
		pb.command().addAll(List.of(proxy));
		// The only event is 10 days away and quitting on no events is set, so main, run in a child
		// JVM with the proxy flags, should end its process with status 1.
		pb.command().addAll(List.of("-cp", System.getProperty("java.class.path"), "alsadex.GoogleCalendarNotifier"));
		Process program = pb.inheritIO().start();
		assertTrue("the program kept running", program.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, program.exitValue());
	}

	private static GoogleCalendarNotifier notifierFor(String pwd) throws Exception {
		Config.create(ACCOUNT, pwd, 0, false, false);
		new Config();
		return new GoogleCalendarNotifier();
	}

	private static Object call(GoogleCalendarNotifier notifier, String method) throws Exception {
		Method m = GoogleCalendarNotifier.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(notifier);
	}
}

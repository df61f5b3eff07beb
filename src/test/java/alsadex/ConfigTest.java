/*
 * Checks the settings round trip: Config.create writes alsadex.cfg in the working directory and
 * reports success, a new Config reads each value back through its getters, and constructing one
 * while the file is absent throws. It also checks that Misc gives the first and last second of a
 * calendar's day as zero-padded date-time text.
 */
package alsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void createdSettingsAreReadBackWithThePasswordShifted() throws Exception {
		assertTrue(Config.create("me@example.com", "secret", 4, true, false));
		Config cfg = new Config();
		assertEquals("me@example.com", cfg.getAccountName());
		assertEquals("secret", cfg.getAccountPwd());
		assertEquals(4, cfg.getRefreshHours());
		assertTrue(cfg.isQuitIfNoEvents());
		assertFalse(cfg.isWaitBeforeConnecting());
		// The password must not appear as plain text in the file, even though getAccountPwd
		// returns it as given.
		assertFalse(Files.readString(Path.of("alsadex.cfg")).contains("secret"));
	}

	@Test
	public void missingSettingsFileIsAnError() {
		new File("alsadex.cfg").delete();
		assertFalse(Config.exists());
		try {
			new Config();
			fail("read a missing alsadex.cfg");
		} catch (Exception expected) {
		}
	}

	@Test
	public void dayBoundsPadSingleDigitMonthAndDay() {
		Calendar day = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 20);
		assertEquals("2026-03-05T00:00:00", Misc.dayStart(day));
		assertEquals("2026-03-05T23:59:59", Misc.dayEnd(day));
	}
}

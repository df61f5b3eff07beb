/*
 * Opens the options dialog through showDlg on the event thread, wrapped in a FutureTask whose
 * result the test reads after the dialog has gone. Helpers poll the open windows for the shown
 * dialog or message box, set its private fields and press its buttons by reflection, and answer a
 * JOptionPane by setting its value. Every test starts with no alsadex.cfg.
 */
package alsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/** Drives the first-run options dialog through showDlg and its own buttons; needs a display. */
public class OptionsDlgTest {

	@Before
	public void removeSettings() {
		new File("alsadex.cfg").delete();
	}

	@Test
	public void saveWritesTheChosenPeriodAndFlags() throws Exception {
		// Each case pairs the combo item to select with the refresh hours expected in the file;
		// never maps to 0.
		String[][] cases = { { "4 hours", "4" }, { "never", "0" } };
		for (String[] c : cases) {
			FutureTask<Boolean> shown = open();
			OptionsDlg dlg = showing(OptionsDlg.class);
			assertTrue(this.<JPasswordField>field(dlg, "edAccountPwd").echoCharIsSet());
			EventQueue.invokeAndWait(() -> {
				// The spaces around the name are expected to be trimmed before saving.
				this.<JTextField>field(dlg, "edAccountName").setText(" me@example.com ");
				this.<JTextField>field(dlg, "edAccountPwd").setText("secret");
				this.<JComboBox<?>>field(dlg, "comboRefreshPeriod").setSelectedItem(c[0]);
				this.<JCheckBox>field(dlg, "cbQuitIfNoEvents").setSelected(true);
			});
			click(dlg, "saveBtn");
			assertTrue(shown.get(10, TimeUnit.SECONDS));
			Config cfg = new Config();
			assertEquals("me@example.com", cfg.getAccountName());
			assertEquals("secret", cfg.getAccountPwd());
			assertEquals(Integer.parseInt(c[1]), cfg.getRefreshHours());
			assertTrue(cfg.isQuitIfNoEvents());
			assertFalse(cfg.isWaitBeforeConnecting());
		}
	}

	@Test
	public void accountWithoutAtIsRefusedAndCancelWritesNothing() throws Exception {
		FutureTask<Boolean> shown = open();
		OptionsDlg dlg = showing(OptionsDlg.class);
		EventQueue.invokeAndWait(() -> this.<JTextField>field(dlg, "edAccountName").setText("me.example.com"));
		click(dlg, "saveBtn");
		// An account name without @ is refused in a message box and no file is written; the dialog
		// stays open for the cancel below.
		assertEquals("Please specify a valid account!", answer(JOptionPane.OK_OPTION));
		assertFalse(Config.exists());

		click(dlg, "cancelBtn");
		assertTrue(answer(JOptionPane.YES_OPTION).startsWith("Cancelling this dialog"));
		assertFalse(shown.get(10, TimeUnit.SECONDS));
		assertFalse(Config.exists());
	}

	/** Waits for the message box the program shows, answers it with the given option and returns its text. */
	static String answer(int option) throws Exception {
		// Matches only dialogs whose first content component is a JOptionPane; setting its value
		// closes the box through the pane's own listener, and the message is then read.
		JOptionPane pane = (JOptionPane) showing(JDialog.class, d -> d.getContentPane().getComponent(0) instanceof JOptionPane).getContentPane().getComponent(0);
		EventQueue.invokeAndWait(() -> pane.setValue(option));
		return String.valueOf(pane.getMessage());
	}

	private static FutureTask<Boolean> open() {
		FutureTask<Boolean> shown = new FutureTask<>(OptionsDlg::showDlg);
		EventQueue.invokeLater(shown);
		return shown;
	}

	private static <W extends Window> W showing(Class<W> type) throws Exception {
		return showing(type, w -> true);
	}

	private static <W extends Window> W showing(Class<W> type, java.util.function.Predicate<W> match) throws Exception {
		// Polls 100 times at 100 ms each, about ten seconds, before failing.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private void click(OptionsDlg dlg, String button) {
		// Uses invokeLater because a click that opens a modal box would keep invokeAndWait from
		// returning, so the test thread could not answer the box.
		EventQueue.invokeLater(() -> this.<JButton>field(dlg, button).doClick());
	}

	@SuppressWarnings("unchecked")
	private <T> T field(Object o, String name) {
		try {
			// Only fields declared on the object's own class are found.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}
}

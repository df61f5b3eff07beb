/*
 * Saves and loads the notifier's settings as a Java properties file named alsadex.cfg in the
 * working directory. The static create writes the file with each password character shifted by
 * SHIFT_NUM, and the constructor reads the file back and reverses that shift. Each successful
 * construction replaces the shared instance that getConfig returns, so one must be built before
 * getConfig is used.
 */
package alsadex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class Config {
	private static final String ACCOUNT_NAME="AccountName";
	private static final String ACCOUNT_PWD="AccountPwd";
	private static final String REFRESH_HOURS="RefreshHours";	
	private static final String QUIT_IF_NO_EVENTS="QuitIfNoEvents";
	private static final String WAIT_BEFORE_CONNECT="WaitBeforeConnecting";
	private static final String YES="yes";
	private static final String NO="no";
	
	private static final String CFG_FILE_NAME = "alsadex.cfg";
	
	/**
	 * Added to each password character on save and subtracted on load, so both sides must use the
	 * same value.
	 */
	private static final int SHIFT_NUM=5;
	
	private static Config instance;
			
	private final String accountName;
	private final String accountPwd;
	private final boolean quitIfNoEvents;	
	private final boolean waitBeforeConnecting;
	
	private final int refreshHours;
	
	public static final boolean exists() {
		try {
			return (new File(CFG_FILE_NAME)).exists();
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Returns false rather than throwing on any failure. Flags are written as yes or no so that
	 * the constructor can read them back.
	 */
	public static final boolean create(String accountName, String accountPwd, int refreshHours, boolean quitIfNoEvents, boolean waitBeforeConnect) {
		try {
							
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(CFG_FILE_NAME)));
						
			Properties p = new Properties();

			p.setProperty(ACCOUNT_NAME, accountName);
			p.setProperty(ACCOUNT_PWD, Misc.encryptShift(accountPwd,SHIFT_NUM));
			p.setProperty(REFRESH_HOURS, "" + refreshHours);
			p.setProperty(QUIT_IF_NO_EVENTS, (quitIfNoEvents) ?  YES : NO);
			p.setProperty(WAIT_BEFORE_CONNECT, (waitBeforeConnect) ?  YES : NO);
									
			p.store(writer, "");
			writer.close();
						
			return true;
		} catch (Exception ex) {			
			return false;
		}
	}
	
	public Config() throws Exception {    
		try {

			Properties p = new Properties();
			FileInputStream in = new FileInputStream(CFG_FILE_NAME);
			p.load(in);
			in.close();
			
			this.accountName = p.getProperty(ACCOUNT_NAME,"");
			this.accountPwd = Misc.decryptShift(p.getProperty(ACCOUNT_PWD,""), SHIFT_NUM);			
			
			// Case is ignored, so YES also counts as true; any other text, or a missing key, gives
			// false.
			this.quitIfNoEvents = p.getProperty(QUIT_IF_NO_EVENTS,"").toLowerCase().equals(YES);
			this.waitBeforeConnecting = p.getProperty(WAIT_BEFORE_CONNECT,"").toLowerCase().equals(YES);
			
			// A missing key gives 0, which turns off timed refresh. Non-numeric text throws, and
			// the constructor passes that exception on.
			this.refreshHours = Integer.parseInt(p.getProperty(REFRESH_HOURS,"0"));
						
			// Reached only after every field has parsed, so a failed load never replaces the
			// shared instance.
			instance = this;
			
		} catch (Exception ex) {
			throw ex;
		}
	}
		

	public String getAccountName() {
		return accountName;
	}

	public String getAccountPwd() {
		return accountPwd;
	}

	public boolean isQuitIfNoEvents() {
		return quitIfNoEvents;
	}
	
	public int getRefreshHours() {
		return refreshHours;
	}	

	public boolean isWaitBeforeConnecting() {
		return waitBeforeConnecting;
	}


	public static Config getConfig() {
		return instance;
	}
}

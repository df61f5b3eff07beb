/*
 * Puts a calendar icon in the system tray and shows the configured account's upcoming Google
 * Calendar events in a balloon and in a scrolling dialog. main loads Config, calling OptionsDlg
 * first when no file exists. It then builds the tray menu and queries three date windows once.
 * After that it shows the balloon, quits, or stays running with an optional Swing timer that
 * repeats the query. refreshCalendar fills six summary and list strings and the showNotification
 * flag, which getAllEvents and the menu and timer handlers read later. All of this runs on the
 * Swing event thread through invokeLater.
 */
package alsadex;

import com.google.gdata.client.calendar.CalendarQuery;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.extensions.When;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public class GoogleCalendarNotifier {
	private static final String APP_NAME = "W Google Calendar Notifier v0.1";
	private static final String DEV_NAME = "Jane Doe";
	private static final String BUILD_DATE = "03/25/2010 15:44";
	
	private static final File HLP_FILE_NAME = new File("alsadex.html");
	/**
	 * Stays null if the URI cannot be built. Menu command 4 passes this value to Desktop.browse.
	 */
	private static URI WWW_GOOGLE_COM = null;
	
	static {
		try {
			WWW_GOOGLE_COM = new URI("http://www.google.com/calendar/");
		} catch (Exception ex) {
		}
	}
					
	private TrayIcon trayIcon;	
	
	/**
	 * These six strings are null until the first refreshCalendar, and each later refresh replaces
	 * all of them together.
	 */
	private String eventsToday;
	private String eventsTodaySum;
	private String eventsTomorrow;
	private String eventsTomorrowSum;
	private String eventsAWeek;
	private String eventsAWeekSum;
		
	/**
	 * True when any of the three queries in the latest refresh returned at least one event.
	 */
	private boolean showNotification;

    private ActionListener taskPerformer;
    
    /**
     * Renders one event as its first start time, with dashes turned into slashes, then " - " and
     * the title. The loop breaks after one element, so any later times are ignored, and an entry
     * with no times yields only the title.
     */
    private String formatCalendarEventEntry(CalendarEventEntry entry) {
    	StringBuilder sb = new StringBuilder(200);
         
        for (Iterator<When> it=entry.getTimes().iterator() ; it.hasNext() ; ) {                            	
            When eventTime = it.next();
            	sb.append(eventTime.getStartTime().toUiString().replace('-', '/'));            	
            	sb.append(" - ");
            	
            break;
        }

        sb.append(entry.getTitle().getPlainText());        

        return sb.toString();
    }
    
    /**
     * Writes one line per entry, each ending in a newline, so an empty feed gives an empty string.
     */
    private String formatCalendarEventFeed(CalendarEventFeed resultFeed) {    	
    	StringBuilder sb = new StringBuilder(800);
        
        for (CalendarEventEntry entry : resultFeed.getEntries()) {
        	sb.append(formatCalendarEventEntry(entry));
        	sb.append("\n");
        }
    	    	
        return sb.toString();
    }

    /**
     * Joins the three sections, each as its summary line followed by its entries. It relies on
     * refreshCalendar having set the fields; before that, StringBuilder appends the text "null".
     */
    private String getAllEvents() {
    	StringBuilder sb = new StringBuilder(800);

    	sb.append(eventsTodaySum);
    	sb.append("\n");
    	sb.append(eventsToday);
    	    	    	
    	sb.append("\n");
    	sb.append(eventsTomorrowSum);
    	sb.append("\n");
    	sb.append(eventsTomorrow);
    	
    	sb.append("\n");
    	sb.append(eventsAWeekSum);
    	sb.append("\n");
    	sb.append(eventsAWeek);
    	
    	return sb.toString();
    }
    
    /**
     * Text over 240 characters is cut to its first 235 and gets a newline and <more> appended. For
     * example, a 300-character text becomes 242 characters.
     */
    private void displayInfoBaloon() {    	
    	String msg = getAllEvents();
    	     	 
    	if (msg.length() > 240) {    		
    		msg = msg.substring(0, 235);
    		msg = msg + "\n<more>";
    	}
    	
    	trayIcon.displayMessage(APP_NAME, msg, TrayIcon.MessageType.INFO);
    }
    
	public void initGUI() {
		try {
			// Without tray support, no icon or menu is created and trayIcon stays null.
			if (SystemTray.isSupported()) {
				SystemTray tray = SystemTray.getSystemTray();

				Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/alsadex/calendar16.png"));

				// Shared by the tray icon and every menu item. An event from the icon itself shows
				// the cached events without querying, while menu events are dispatched by the
				// number set as their action command.
				ActionListener listener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (e.getSource() == trayIcon) {
							Misc.showLargeDialog(getAllEvents(), APP_NAME);
							return;
						}

						try {
							String actionCommand = e.getActionCommand();
							switch (Integer.parseInt(actionCommand)) {
							case 1:
								refreshCalendar();
								Misc.showLargeDialog(getAllEvents(), APP_NAME);
								break;
							case 2:
								// Quit ends the process with status 1.
								System.exit(1);
								break;
							case 3:	
								refreshCalendar();
								// Refresh alone shows the balloon only when the new result has
								// events, unlike the timer, which always shows it.
								if (showNotification) {
									displayInfoBaloon();
								}
								break;							
							case 4:
								Desktop.getDesktop().browse(WWW_GOOGLE_COM);
								break;
							case 5:
								Desktop.getDesktop().open(HLP_FILE_NAME);
								break;									
							}
						} catch (Exception ex) {
							// A failure from any command, including an unsupported desktop action,
							// is reported in a dialog and the tray keeps running.
							JOptionPane.showMessageDialog(null, "Error! " + ex.toString());
						}
					}					
				};

				PopupMenu popup = new PopupMenu();		

				// Menu order differs from the command numbers; the listener keys on the command
				// string, not on position.
				MenuItem displayAllEventsItem = new MenuItem("Refresh & Show Events");
				displayAllEventsItem.setActionCommand("1");
				displayAllEventsItem.addActionListener(listener);
				popup.add(displayAllEventsItem);
				
				MenuItem refreshItem = new MenuItem("Refresh");
				refreshItem.setActionCommand("3");
				refreshItem.addActionListener(listener);
				popup.add(refreshItem);

				MenuItem manualItem = new MenuItem("Open Manual");
				manualItem.setActionCommand("5");
				manualItem.addActionListener(listener);
				popup.add(manualItem);
				
				MenuItem calendarItem = new MenuItem("Visit Google Calendar");
				calendarItem.setActionCommand("4");
				calendarItem.addActionListener(listener);
				popup.add(calendarItem);

				MenuItem quitItem = new MenuItem("Quit");	
				quitItem.setActionCommand("2");
				quitItem.addActionListener(listener);
				popup.add(quitItem);

				trayIcon = new TrayIcon(image, APP_NAME, popup);

				// Fires when the icon itself is activated, which the platform decides, commonly a
				// double click.
				trayIcon.addActionListener(listener);

				tray.add(trayIcon);

			}			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Error! " + ex.toString());
		}
	}
	
    /**
     * Queries the feed three times with the same service and query object, changing only the
     * start-time window: today, tomorrow, and from the day after tomorrow through seven days
     * ahead. Each window bounds event start times from 00:00:00 of its first day to 23:59:59 of
     * its last, in local time as built by Misc. Any failure, including rejected credentials or a
     * null Config, shows the error and ends the process with status 51.
     */
    private void refreshCalendar() {
		try {			
			Config cfg = Config.getConfig();			
						 
			// Cleared first so that the flag reflects only this refresh; each window with events
			// sets it again.
			showNotification = false;
			
			CalendarService myService = new CalendarService("GoogleCalendarNotifier-10");
			myService.setUserCredentials(cfg.getAccountName(), cfg.getAccountPwd());
			URL feedUrl = new URL("http://www.google.com/calendar/feeds/" + cfg.getAccountName() + "/private/full");
			
			CalendarEventFeed resultFeed = null;  
			
			int n = 0;
			
			Calendar dNow=Calendar.getInstance();			
			Calendar dPlusOne=Calendar.getInstance();
			// Calendar.add rolls the month and year over, so the last day of a month plus one
			// gives the first day of the next month.
			dPlusOne.add(Calendar.DAY_OF_MONTH, 1);
			
			Calendar dPlusTwo=Calendar.getInstance();
			dPlusTwo.add(Calendar.DAY_OF_MONTH, 2);
			
			Calendar dPlusSeven=Calendar.getInstance();
			dPlusSeven.add(Calendar.DAY_OF_MONTH, 7);
			
			// -- get today's events your Google Calendar. -- //
			CalendarQuery myQuery = new CalendarQuery(feedUrl);
			myQuery.setMinimumStartTime(DateTime.parseDateTime(Misc.dayStart(dNow)));
			myQuery.setMaximumStartTime(DateTime.parseDateTime(Misc.dayEnd(dNow)));
									
			resultFeed = myService.query(myQuery, CalendarEventFeed.class);
			                
			n = resultFeed.getEntries().size();			
			if (n>0) {
				showNotification = true;
			}
			
			eventsTodaySum = "Events for today (" + n + ")\n";
			eventsToday = formatCalendarEventFeed(resultFeed);
			            
			                        
			// -- get tomorrow's events your Google Calendar. -- //			
			myQuery.setMinimumStartTime(DateTime.parseDateTime(Misc.dayStart(dPlusOne)));
			myQuery.setMaximumStartTime(DateTime.parseDateTime(Misc.dayEnd(dPlusOne)));
									
			resultFeed = myService.query(myQuery, CalendarEventFeed.class);
			                
			n = resultFeed.getEntries().size();			
			if (n>0) {
				showNotification = true;
			}
			
			eventsTomorrowSum = "Events for tomorrow (" + n + ")\n";
			eventsTomorrow = formatCalendarEventFeed(resultFeed);
			
			// -- get the events from the day after tomorrow to a week ahead. -- //
			myQuery.setMinimumStartTime(DateTime.parseDateTime(Misc.dayStart(dPlusTwo)));
			// For example, a run on a Monday gives a window from Wednesday 00:00:00 through the
			// following Monday 23:59:59.
			myQuery.setMaximumStartTime(DateTime.parseDateTime(Misc.dayEnd(dPlusSeven)));
									
			resultFeed = myService.query(myQuery, CalendarEventFeed.class);
			                
			n = resultFeed.getEntries().size();			
			if (n>0) {
				showNotification = true;
			}
			 
			eventsAWeekSum = "Events within 5 days (" + n + ")\n";
			eventsAWeek = formatCalendarEventFeed(resultFeed);
			
		} catch (Exception ex) {		
			JOptionPane.showMessageDialog(null, "Error! " + ex.toString());
			System.exit(51);
		}
	}

	/**
	 * Converts the configured hours to milliseconds, so 2 becomes 7,200,000, and starts a
	 * repeating Swing timer whose first tick also comes one full period later. A value of 0 or
	 * below means no timer, and the app then stays idle after the first refresh.
	 */
	private void startRefreshThread() {
		try {
			
			Config cfg = Config.getConfig();
			int refreshHours = cfg.getRefreshHours();
			if (refreshHours>0) {
				refreshHours = refreshHours * 60 * 60 * 1000;  
			}

			taskPerformer = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {				
				refreshCalendar(); 
			    // Shown on every tick even when no events were found, unlike the initial run and
			    // the Refresh command.
			    displayInfoBaloon();
			}};

			if (refreshHours>0) {
				new Timer(refreshHours, taskPerformer).start();
			}

		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, "Error! " + ex.toString());
		}
	}	  
    
    public static void main(String[] args) {
    	try {

    		EventQueue.invokeLater(new Runnable() {
    			public void run() {
    				try {

    					// When no config file exists, a false result from OptionsDlg.showDlg ends
    					// the process with status 4; otherwise the constructor below reads the
    					// file.
    					if (!Config.exists()) {
    						if (!OptionsDlg.showDlg()) {
    							System.exit(4);                		                        		
    						}
    					}

    					Config cfg = null;

    					try {
    						cfg = new Config();                		
    					} catch (Exception ex) {
    						JOptionPane.showMessageDialog(null, "An error occured while reading the configuration file." + "Please read the manual and try again!");
    						// Exit status 3 marks a config file that could not be read or parsed.
    						System.exit(3);
    					}                	

    					if (cfg.isWaitBeforeConnecting()) {
    						// Pauses 110 seconds on the event thread before any query, so the tray
    						// icon appears only after that pause.
    						Thread.sleep(110000);
    					}

    					GoogleCalendarNotifier notifier = new GoogleCalendarNotifier();

    					notifier.initGUI();

    					notifier.refreshCalendar();

    					// When none of the three windows has events, the app quits with status 1
    					// if QuitIfNoEvents is set, before any timer starts; otherwise it stays in
    					// the tray.
    					if (notifier.showNotification) {
    						notifier.displayInfoBaloon();    						
    					} else if (cfg.isQuitIfNoEvents()) {
    						System.exit(1);
    					} 					

    					notifier.startRefreshThread();

    				} catch (Exception ex) {
    					
    					JOptionPane.showMessageDialog(null, "Error! " + ex.toString());
    					// Status 50 covers any other startup failure.
    					System.exit(50);
    				}
    			}
    		});
    	} catch (Exception ex) {
    		// Reached only if scheduling itself fails; errors inside run are handled above.
    		System.out.println(ex.toString());
    	}
    }

}

/*
 * Static helpers for the notifier: a modal scrolling text dialog, local day-boundary timestamps
 * for calendar queries, and a reversible character shift used on the stored password.
 */
package alsadex;

import java.awt.Dimension;
import java.util.Calendar;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Misc {
	private static final String _CLASS_NAME="Misc";
	
	/**
	 * Builds a JOptionPane whose message is a fixed heading and adds a 500 by 500 read-only,
	 * line-wrapped text area after it. The dialog is modal, so setVisible blocks until the user
	 * closes it, and dispose then frees it.
	 */
	public static final void showLargeDialog(String msg, String title) {
		
		JOptionPane optionPane = new JOptionPane("All Events..", JOptionPane.INFORMATION_MESSAGE);
		
		JTextArea textArea = new JTextArea();
		JScrollPane pane = new JScrollPane(textArea);
		
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setText(msg);		
		
		pane.setPreferredSize(new Dimension(500,500));
		
		// insert the scroll pane as the second child of the option pane
		optionPane.add(pane, 1);
		JDialog dialog = optionPane.createDialog(null, title);
		dialog.setSize(600, 500);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.dispose();
		
	}

    /**
     * Formats the calendar's date as yyyy-MM-ddT00:00:00 with no time zone, zero-padding month and
     * day. Calendar.MONTH counts from zero, so a value of 0 becomes "01", and day 5 becomes "05".
     */
    public static final String dayStart(Calendar date) {    	
    	StringBuilder sb = new StringBuilder(200);
    	
    	sb.append(date.get(Calendar.YEAR));
    	sb.append('-');
    	
    	int month = date.get(Calendar.MONTH) + 1;
    	if (month<10) {
    		sb.append('0');    		
    	}
    	sb.append(month);
    	
    	sb.append('-');
    	
    	int day = date.get(Calendar.DAY_OF_MONTH);
    	if (day<10) {
    		sb.append('0');
    	}
    	sb.append(day);
    	
    	sb.append("T00:00:00");
    	
    	return sb.toString();
    }
    
    /**
     * Same layout as dayStart, but it ends at 23:59:59, the last whole second of that day.
     */
    public static final String dayEnd(Calendar date) {    	
    	StringBuilder sb = new StringBuilder(200);
    	
    	sb.append(date.get(Calendar.YEAR));
    	sb.append('-');
    	
    	int month = date.get(Calendar.MONTH) + 1;
    	if (month<10) {
    		sb.append('0');    		
    	}
    	sb.append(month);
    	
    	sb.append('-');
    	
    	int day = date.get(Calendar.DAY_OF_MONTH);
    	if (day<10) {
    		sb.append('0');
    	}
    	sb.append(day);
    	
        sb.append("T23:59:59");
    	
    	return sb.toString();
    }
    
    /**
     * Adds numShift to every UTF-16 char. The char cast wraps values past 65535 back to 0, so
     * decryptShift with the same shift restores the input exactly, and an empty string stays
     * empty.
     */
    public static final String encryptShift(String str, int numShift) {
    	    	
    	char[] arr = str.toCharArray();
    	    	
    	for (int i=0 ; i<arr.length ; i++) {
    		arr[i] = (char)(arr[i] + numShift);
    	} 
    	
    	return new String(arr);
    }
    
    /**
     * Undoes encryptShift; subtracting below 0 wraps to the top of the char range.
     */
    public static final String decryptShift(String str, int numShift) {
    	    	
    	char[] arr = str.toCharArray();
    	    	
    	for (int i=0 ; i<arr.length ; i++) {
    		arr[i] = (char)(arr[i] - numShift);
    	} 
    	
    	return new String(arr);
    }

	
}

/*
 * Shows a modal settings dialog that collects an account name, a password, a refresh period and
 * two yes/no flags, checks them and passes them to Config.create. showDlg builds the dialog and
 * blocks while it is visible, then reads back whether a save went through. The optionsChanged flag
 * is the only state linking the Save handler to that caller. Cancel, or closing the window,
 * disposes the dialog with the flag still false.
 */
package alsadex;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class OptionsDlg extends javax.swing.JDialog {

    private static final long serialVersionUID = 2877;
    
    private JButton cancelBtn;
    private JCheckBox cbQuitIfNoEvents;
    private JCheckBox cbWaitBeforeConnecting;
    /**
     * Its item strings are turned into an hour count in saveBtnActionPerformed from their first
     * character alone, so any new item must start with a single digit, or with a non-digit to mean
     * 0.
     */
    private JComboBox comboRefreshPeriod;
    private JTextField edAccountName;
    private JPasswordField edAccountPwd;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JButton saveBtn;
    
    /**
     * Set to true only after Config.create reports success in the Save handler; showDlg reads it
     * once the modal dialog has closed.
     */
    private boolean optionsChanged;
    
    /**
     * Returns true only if the user saved successfully; any exception while building or showing
     * the dialog is reported in a message box and yields false.
     */
    public final static boolean showDlg()
    {
        try
        {
            OptionsDlg dlg = new OptionsDlg();
            // A null argument centres the dialog on the screen, since it has no owner window.
            dlg.setLocationRelativeTo(null);
            // Because the dialog is modal, this call blocks until the dialog is disposed by Save,
            // by a confirmed Cancel, or by the window's close button.
            dlg.setVisible(true);
            return dlg.isOptionsChanged();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(null, "Error! " + e.toString() );
            return false;
        }
    }

    /**
     * Creates new form OptionsDlg 
     */
    public OptionsDlg() {
        // A null owner with the modal flag true makes setVisible block the caller until the dialog
        // closes.
        super((Frame)null, true);
        initComponents();
        
        // Reset after initComponents so a new dialog always starts in the not-saved state.
        optionsChanged = false;
        
    }
    
    public boolean isOptionsChanged()
    {
        return optionsChanged;
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        saveBtn = new JButton();
        cancelBtn = new JButton();
        jLabel1 = new JLabel();
        edAccountName = new JTextField();
        jLabel2 = new JLabel();
        edAccountPwd = new JPasswordField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        comboRefreshPeriod = new JComboBox();
        cbQuitIfNoEvents = new JCheckBox();
        cbWaitBeforeConnecting = new JCheckBox();

        // Closing from the title bar disposes the dialog without the Cancel confirmation and
        // leaves optionsChanged false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Options"));

        // The icon is loaded from the classpath, so the image must be packaged under that path.
        saveBtn.setIcon(new ImageIcon(getClass().getResource("/alsadex/calendar16.png"))); // NOI18N
        saveBtn.setText("Save");
        saveBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveBtnActionPerformed(evt);
            }
        });

        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelBtnActionPerformed(evt);
            }
        });

        jLabel1.setFont(new Font("Arial", Font.BOLD, 11)); // NOI18N
        jLabel1.setText("Account name:");
        jLabel1.setToolTipText("Google Calendar account name (full email address) ");

        // These are placeholder texts. The name passes the Save checks as it stands, because it
        // contains both '@' and '.'.
        edAccountName.setText("myaccount@gmail.com");
        edAccountName.setToolTipText("Google Calendar account name (full email address) ");

        jLabel2.setFont(new Font("Arial", Font.BOLD, 11)); // NOI18N
        jLabel2.setText("Account password:");
        jLabel2.setToolTipText("Google Calendar account password ");

        edAccountPwd.setText("mypassword");
        edAccountPwd.setToolTipText("Google Calendar account password ");

        jLabel3.setFont(new Font("Arial", Font.BOLD, 11)); // NOI18N
        jLabel3.setText("Refresh period:");
        jLabel3.setToolTipText("The application refreshes the calendar automatically after the given hours elapsed.");

        jLabel4.setFont(new Font("Arial", Font.BOLD, 11)); // NOI18N
        jLabel4.setText("Quit, if no events:");
        jLabel4.setToolTipText("If set to `yes` and NO calendar events exist the application will quit after checking the calendar");

        jLabel5.setFont(new Font("Arial", Font.BOLD, 11)); // NOI18N
        jLabel5.setText("Wait before first connection:");
        jLabel5.setToolTipText("The application waits for approx. 2 minutes before connecting to the calendar. Useful, if your internet connection needs some time to establish.");

        // Parsed on Save as "never" → 0, "1 hour" → 1, "2 hours" → 2, "4 hours" → 4, "8 hours" →
        // 8.
        comboRefreshPeriod.setModel(new DefaultComboBoxModel(new String[] { "never", "1 hour", "2 hours", "4 hours", "8 hours" }));
        comboRefreshPeriod.setToolTipText("The application refreshes the calendar automatically after the given hours elapsed.");

        cbQuitIfNoEvents.setToolTipText("If set to `yes` and NO calendar events exist the application will quit after checking the calendar");
        cbQuitIfNoEvents.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbQuitIfNoEventsActionPerformed(evt);
            }
        });

        // Its tooltip speaks of a minute, while the tooltip on jLabel5 says about 2 minutes; only
        // the checked state is passed on.
        cbWaitBeforeConnecting.setToolTipText("The application waits for a minute before connecting the calendar. Useful, if internet connection needs some time to establish.");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the labels share one trailing-aligned column. The input column starts after
        // jLabel5 plus a 26-pixel gap, so the widest label sets where every input begins. Inputs
        // are 172 pixels wide, the name field is fixed at that width, and a 91-pixel gap trails on
        // the right.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel1, GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2, GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jLabel5)
                                .addGap(26, 26, 26)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(cbWaitBeforeConnecting)
                                    .addComponent(cbQuitIfNoEvents)
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(edAccountPwd, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                                    .addComponent(comboRefreshPeriod, 0, 172, Short.MAX_VALUE)
                                    .addComponent(edAccountName, GroupLayout.PREFERRED_SIZE, 172, GroupLayout.PREFERRED_SIZE)
                                    .addGroup(jPanel1Layout.createSequentialGroup()
                                        .addComponent(saveBtn)
                                        .addGap(18, 18, 18)
                                        .addComponent(cancelBtn)))))
                        .addGap(91, 91, 91))
                    .addComponent(jLabel4)
                    .addComponent(jLabel3))
                .addContainerGap())
        );
        // Vertically each label sits baseline-aligned with its input, in the order name, password,
        // refresh, quit, wait. The gap above the buttons is at least 15 pixels and takes up any
        // extra height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(edAccountName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(edAccountPwd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(comboRefreshPeriod, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(cbQuitIfNoEvents))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cbWaitBeforeConnecting)
                    .addComponent(jLabel5))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveBtn)
                    .addComponent(cancelBtn))
            )
        );

        // The content pane holds only the titled panel, at a fixed preferred width of 381 pixels
        // and a height that can stretch.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 381, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the dialog from the preferred sizes above; showDlg centres it after this has
        // run.
        pack();
        
    }

    /**
     * Checks name, then password, then reads the rest. It stops at the first failing field, shows
     * an error and focuses that field. Only if Config.create succeeds does it mark the options
     * changed and close the dialog.
     */
    private void saveBtnActionPerformed(ActionEvent evt) {
        String name = edAccountName.getText().trim();
        // The test only requires '@' and '.' to appear somewhere in the trimmed text, so "a.b@c"
        // passes while "user@host" is rejected.
        if (name.isEmpty() || !name.contains("@") || !name.contains(".") )
        {
            JOptionPane.showMessageDialog(this, "Please specify a valid account!", "", JOptionPane.ERROR_MESSAGE);
            edAccountName.requestFocus();
            return;
        }
             
        // Trimming means a password made only of spaces is rejected. The trimmed value, not the
        // raw field content, is what gets saved.
        String pwd = new String(edAccountPwd.getPassword()).trim();
        if (pwd.isEmpty())
        {
            JOptionPane.showMessageDialog(this, "Please specify a valid password!", "", JOptionPane.ERROR_MESSAGE);
            edAccountPwd.requestFocus();
            return;
        }
        
        String refresh_period_str = (String)comboRefreshPeriod.getSelectedItem();
        int refresh_period = 0;
        try
        {
            // Only the first character is parsed: "8 hours" gives 8. For "never" the character 'n'
            // throws NumberFormatException, so the catch yields 0. A null selection would also end
            // in the catch.
            refresh_period = Integer.parseInt(refresh_period_str.charAt(0) + "");
        }
        catch (Exception e)
        {
            // The zero written here is the value that "never" maps to.
            refresh_period = 0;
        }
        
        boolean quitIfNoEvents = cbQuitIfNoEvents.isSelected();
        boolean waitBeforeConnecting = cbWaitBeforeConnecting.isSelected();
        
        
        // On failure the dialog stays open with the entered values intact, so the user can try
        // again or cancel.
        if (Config.create(name, pwd, refresh_period, quitIfNoEvents, waitBeforeConnecting))
        {
            optionsChanged = true;
            this.dispose();
        }
        else
            JOptionPane.showMessageDialog(this, "Failed to create configuration file!", "", JOptionPane.ERROR_MESSAGE);
        
    }

    private void cancelBtnActionPerformed(ActionEvent evt) {
        // The dialog closes only on Yes; No or closing the prompt keeps it open. Either way
        // optionsChanged is not touched, so showDlg returns false once it closes.
        if (JOptionPane.showConfirmDialog(this, "Cancelling this dialog will prevent this application connecting to your calendar.\nAre you sure?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            this.dispose();
    }

    /**
     * The checkbox state is read directly with isSelected when Save is pressed, so the saved value
     * does not depend on anything done here.
     */
    private void cbQuitIfNoEventsActionPerformed(ActionEvent evt) {
    
    }

}

/*
 * Builds a fixed-size Swing window that sets up and controls a datagram proxy with artificial
 * delay and packet loss, all held in one ProxyManager. main creates the window on the Swing event
 * thread. setupCustoms then centres it, registers the fatal-error listener and creates the
 * statistics timer and the close handler, all before the window is shown. The START/STOP button
 * goes through toggleProxy to startProxy or stopProxy, which keep the button text, the running
 * flag, the one-second statistics timer and the status bar in step. The delay slider and the loss
 * slider each have a spinner; a user edit on either copies the value to its partner and pushes
 * both settings to the proxy. Errors reported by proxy threads are moved onto the event thread,
 * shown in a dialog, and end with the proxy stopped.
 */
package valravan.delayedproxy.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.BindException;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import valravan.delayedproxy.VersionInfo;
import valravan.delayedproxy.exceptions.IncorrectPortNumberException;
import valravan.delayedproxy.exceptions.LoopbackException;
import valravan.delayedproxy.exceptions.ProxyStartException;
import valravan.delayedproxy.network.DatagramBase;
import valravan.delayedproxy.network.HostInfo;
import valravan.delayedproxy.network.ProxyManager;
import valravan.delayedproxy.network.eventlisteners.ThreadFatalErrorListener;

/**
 * Main application window controller.
 */
public class MainWindow extends JFrame {

    private static final long serialVersionUID = 1L;
    
    /**
     * Used as both the initial delay and the repeat interval of the statistics timer, so the first
     * refresh comes one second after a start and then one each second.
     */
    private static final int statisticsUpdateDelayMs = 1000;

    /**
     * Holds the running state and the proxy object for this window.
     */
    class MyData {
        /**
         * This is the window's own record of the state, not a query of the proxy. Only startProxy
         * sets it true, after the proxy confirms it is running, and every stopProxy sets it false.
         * toggleProxy uses it to choose between starting and stopping.
         */
        public boolean          bIsProxyRunning = false;
        /**
         * Created together with the window and never replaced in this class, so the same
         * ProxyManager serves every start/stop cycle and also receives setting changes while
         * stopped.
         */
        public ProxyManager     proxy           = new ProxyManager();
    }
    
    /**
     * Class used to notify user about a fatal proxy thread error.
     */
    class MyThreadFatalErrorListener implements Runnable, ThreadFatalErrorListener {
        
        /**
         * Stays null on the instance registered with the proxy; only the fresh copies made in
         * fatalError carry an error into run.
         */
        Exception error = null;

        /**
         * May be called from outside the Swing event thread, so it does no Swing work itself and
         * only queues a Runnable. synchronized serialises reports that arrive at the same time on
         * the registered instance.
         */
        @Override
        public synchronized void fatalError(final DatagramBase datagramBase, final Exception error) {
            // Each report gets its own Runnable, so a second report cannot overwrite the error of
            // one still waiting in the event queue.
            MyThreadFatalErrorListener dispatcher
                    = new MyThreadFatalErrorListener();
            dispatcher.error = error;
            // The dialog, stopProxy and the status label all touch Swing components, so they run
            // later on the event thread.
            SwingUtilities.invokeLater(dispatcher);
        }

        /**
         * Runs on the event thread. The modal dialog blocks until it is dismissed; only then is
         * the proxy stopped and the status text replaced.
         */
        @Override
        public void run() {
            // A BindException means the local port could not be taken, so the user gets specific
            // advice instead of the raw exception message.
            if(error instanceof BindException) {
                displayProxyThreadError("Local Port is already bound!\nPlease select different Local Port.");
            }
            else {
                displayProxyThreadError(error);
            }
            
            // Resets the button, the flag and the timer the same way a user STOP does.
            stopProxy();
            
            // Must come after stopProxy, which writes "Proxy stopped." to the same label;
            // reversing the two would hide the error notice.
            lblStatusBar.setText("Proxy stopped due to an ERROR!");
        }
        
    }

    /**
     * The button text is START while bIsProxyRunning is false and STOP while it is true;
     * startProxy and stopProxy switch it.
     */
    private javax.swing.JButton btnToggleProxy = null;
    private final MyData data = new MyData();
    private JPanel jContentPane = null;
    private JLabel jLabel = null;
    private JLabel jLabel1 = null;
    private JLabel jLabel3 = null;
    private JLabel jLabel4 = null;
    private JLabel jLabel5 = null;
    private JLabel jLabel6 = null;
    private JPanel jPanel = null;
    private JPanel jPanel1 = null;
    private JPanel jPanel2 = null;
    private JPanel jPanel3 = null;
    private JTextArea jTextArea = null;
    private JLabel lblStatusBar = null;
    private JSlider sliderPacketLoss = null;
    private JSlider sliderPing = null;
    private JSpinner spinLocalPort = null;
    private JSpinner spinPacketLoss = null;
    private JSpinner spinPing = null;
    /**
     * Null until setupCustoms runs, and stopProxy calls stop on it. So setupCustoms must run
     * before the button, the window close or the error listener can reach stopProxy.
     */
    private Timer statisticsUpdateTimer = null;
    /**
     * Read-only output fields; updateStatistics rewrites the four count fields and the two
     * percentage fields on each timer tick.
     */
    private JTextField tePacketsLostToClient = null;
    private JTextField tePacketsLostToClientPercentage = null;
    private JTextField tePacketsLostToServer = null;
    private JTextField tePacketsLostToServerPercentage = null;
    private JTextField tePacketsSentToClient = null;
    private JTextField tePacketsSentToServer = null;
    /**
     * Its raw text, host:port, is passed unparsed to startThreads; a bad address or unknown host
     * comes back as an exception that startProxy turns into a dialog.
     */
    private JTextField teTargetAddress = null;

    /**
     * This is the default constructor
     */
    public MainWindow() {
        // Builds only the components. The listener, timer and close handler come from
        // setupCustoms, which main calls next.
        super();
        initialize();
    }

    /**
     * This method initializes btnToggleProxy
     *
     * @return javax.swing.JButton
     */
    private javax.swing.JButton getBtnToggleProxy() {
        // Each getter here follows the same lazy pattern: create and configure the component on
        // the first call, then return the same instance on every later call. Layout code and event
        // code therefore share one component.
        if (btnToggleProxy == null) {
            btnToggleProxy = new javax.swing.JButton();
            btnToggleProxy.setText("START");
            btnToggleProxy
                    .addActionListener(new java.awt.event.ActionListener() {
                        @Override
                        public void actionPerformed(
                                final java.awt.event.ActionEvent e) {
                            // Every click goes through toggleProxy, which reads bIsProxyRunning to
                            // decide whether this click starts or stops.
                            toggleProxy();
                        }
                    });
        }
        return btnToggleProxy;
    }

    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {

            // The status label is created here rather than by a getter, so it exists only once
            // getJContentPane has run. It must exist before setupCustoms or the handlers write to
            // it.
            lblStatusBar = new JLabel();
            lblStatusBar.setBounds(new java.awt.Rectangle(15, 435, 466, 16));
            lblStatusBar.setFont(new java.awt.Font("Dialog",
                    java.awt.Font.PLAIN, 12));
            lblStatusBar.setHorizontalTextPosition(SwingConstants.CENTER);
            lblStatusBar.setHorizontalAlignment(SwingConstants.CENTER);
            lblStatusBar.setText("<Status Bar>");
            jContentPane = new JPanel();
            // With a null layout every child is placed by its setBounds. The window is not
            // resizable, so the fixed coordinates stay valid: the panels end at x = 15 + 466 = 481
            // and 90 + 391 = 481, inside the 507-pixel frame.
            jContentPane.setLayout(null);
            // Calling the panel getters here creates, as a side effect, every control that other
            // methods reach through fields. After this method those fields are non-null.
            jContentPane.add(getJPanel(), null);
            jContentPane.add(getJPanel1(), null);
            jContentPane.add(getJPanel2(), null);
            jContentPane.add(lblStatusBar, null);
            jContentPane.add(getJPanel3(), null);
        }
        return jContentPane;
    }

    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel() {
        if (jPanel == null) {
            // The button sits in column 2 with gridheight 2, so it spans both the address row (1)
            // and the port row (2) to the right of the fields.
            final GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 2;
            gridBagConstraints4.gridheight = 2;
            gridBagConstraints4.insets = new java.awt.Insets(0, 5, 0, 5);
            gridBagConstraints4.ipadx = 0;
            gridBagConstraints4.fill = GridBagConstraints.NONE;
            gridBagConstraints4.gridy = 1;
            final GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            // Port spinner in row 2, column 1; weightx 1 with horizontal fill lets it take the
            // spare width.
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.gridy = 2;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints1.gridx = 1;
            final GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            // Labels go in column 0, anchored east, so their text lines up against the fields.
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints.gridy = 2;
            jLabel = new JLabel();
            jLabel.setText("Local port:");
            final GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            // Address field in row 1, column 1, stretched the same way as the port spinner.
            gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints3.gridy = 1;
            gridBagConstraints3.weightx = 1.0;
            gridBagConstraints3.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints3.gridx = 1;
            final GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.anchor = GridBagConstraints.EAST;
            gridBagConstraints2.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints2.gridy = 1;
            jLabel1 = new JLabel();
            jLabel1.setText("Target server address:");
            jPanel = new JPanel();
            // The same titled-border style, bold Dialog 12 in dark grey, is repeated on all four
            // panels.
            jPanel.setBorder(BorderFactory.createTitledBorder(null, "Proxy",
                    TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog",
                            Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
            jPanel.setLayout(new GridBagLayout());
            jPanel.setBounds(new java.awt.Rectangle(90, 15, 391, 76));
            jPanel.add(jLabel1, gridBagConstraints2);
            jPanel.add(getTeTargetAddress(), gridBagConstraints3);
            jPanel.add(jLabel, gridBagConstraints);
            jPanel.add(getSpinLocalPort(), gridBagConstraints1);
            jPanel.add(getBtnToggleProxy(), gridBagConstraints4);
        }
        return jPanel;
    }

    /**
     * This method initializes jPanel1
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel1() {
        if (jPanel1 == null) {
            // Slider in column 0 with weight 100 against the spinner's 5, so spare width splits
            // 100:5. For example, 105 spare pixels give 100 to the slider and 5 to the spinner.
            final GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints6.gridy = 0;
            gridBagConstraints6.weightx = 100.0;
            gridBagConstraints6.ipadx = 0;
            gridBagConstraints6.gridx = 0;
            final GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.fill = GridBagConstraints.NONE;
            gridBagConstraints5.gridy = 0;
            gridBagConstraints5.weightx = 5.0;
            gridBagConstraints5.ipadx = 0;
            gridBagConstraints5.insets = new java.awt.Insets(0, 0, 0, 0);
            gridBagConstraints5.gridx = 1;
            jPanel1 = new JPanel();
            jPanel1.setLayout(new GridBagLayout());
            jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Ping (ms)",
                    TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog",
                            Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
            jPanel1.setBounds(new java.awt.Rectangle(15, 97, 466, 69));
            // Adding the spinner before the slider does not change their order on screen; gridx
            // decides the column.
            jPanel1.add(getSpinPing(), gridBagConstraints5);
            jPanel1.add(getSliderPing(), gridBagConstraints6);
        }
        return jPanel1;
    }

    /**
     * This method initializes jPanel2
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel2() {
        if (jPanel2 == null) {
            final GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.fill = GridBagConstraints.NONE;
            gridBagConstraints8.gridy = 0;
            gridBagConstraints8.weightx = 5.0;
            // ipadx 22 widens the loss spinner by 22 pixels over its preferred width, since fill
            // NONE would otherwise keep it at its preferred size.
            gridBagConstraints8.ipadx = 22;
            gridBagConstraints8.gridx = 1;
            final GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints7.gridy = 0;
            gridBagConstraints7.weightx = 100.0;
            gridBagConstraints7.gridx = 0;
            jPanel2 = new JPanel();
            jPanel2.setLayout(new GridBagLayout());
            jPanel2.setBorder(BorderFactory.createTitledBorder(null,
                    "Packet loss (%)", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog",
                            Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
            jPanel2.setBounds(new java.awt.Rectangle(15, 180, 466, 61));
            jPanel2.add(getSliderPacketLoss(), gridBagConstraints7);
            jPanel2.add(getSpinPacketLoss(), gridBagConstraints8);
        }
        return jPanel2;
    }

    /**
     * This method initializes jPanel3
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel3() {
        if (jPanel3 == null) {
            // The explanatory note fills row 0 across all three columns. Its weighty of 100 is the
            // only nonzero vertical weight, so it takes all spare height and the statistic rows
            // keep their natural height.
            final GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
            gridBagConstraints20.fill = GridBagConstraints.BOTH;
            gridBagConstraints20.gridy = 0;
            gridBagConstraints20.weightx = 1.0;
            gridBagConstraints20.weighty = 100.0;
            gridBagConstraints20.gridwidth = 3;
            gridBagConstraints20.ipadx = 0;
            gridBagConstraints20.ipady = 0;
            gridBagConstraints20.insets = new java.awt.Insets(0, 0, 0, 0);
            gridBagConstraints20.gridx = 0;
            final GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.fill = GridBagConstraints.BOTH;
            gridBagConstraints18.gridy = 6;
            gridBagConstraints18.weightx = 1.0;
            gridBagConstraints18.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints18.gridx = 2;
            final GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
            gridBagConstraints17.fill = GridBagConstraints.BOTH;
            gridBagConstraints17.gridy = 4;
            gridBagConstraints17.weightx = 1.0;
            gridBagConstraints17.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints17.gridx = 2;
            final GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
            gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints16.gridy = 6;
            gridBagConstraints16.weightx = 1.0;
            gridBagConstraints16.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints16.gridx = 1;
            final GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
            gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints15.gridy = 5;
            gridBagConstraints15.weightx = 1.0;
            gridBagConstraints15.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints15.gridwidth = 2;
            gridBagConstraints15.gridx = 1;
            final GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
            gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints14.gridy = 4;
            gridBagConstraints14.weightx = 1.0;
            gridBagConstraints14.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints14.gridx = 1;
            // Rows 3 and 5 (sent counts) span columns 1 and 2 with gridwidth 2. Rows 4 and 6 (lost
            // counts) put the count in column 1 and the loss percentage in column 2.
            final GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints13.gridy = 3;
            gridBagConstraints13.weightx = 1.0;
            gridBagConstraints13.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints13.gridwidth = 2;
            gridBagConstraints13.gridx = 1;
            final GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            gridBagConstraints12.gridx = 0;
            gridBagConstraints12.anchor = GridBagConstraints.EAST;
            gridBagConstraints12.ipadx = 0;
            gridBagConstraints12.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints12.gridy = 6;
            jLabel6 = new JLabel();
            jLabel6.setText("Packets lost to Client:");
            final GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
            gridBagConstraints10.gridx = 0;
            gridBagConstraints10.anchor = GridBagConstraints.EAST;
            gridBagConstraints10.ipadx = 0;
            gridBagConstraints10.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints10.gridy = 4;
            jLabel5 = new JLabel();
            jLabel5.setText("Packets lost to target Server:");
            final GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.gridx = 0;
            gridBagConstraints11.anchor = GridBagConstraints.EAST;
            gridBagConstraints11.ipadx = 0;
            gridBagConstraints11.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints11.gridy = 5;
            jLabel4 = new JLabel();
            jLabel4.setText("Packets sent to Client:");
            final GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.gridx = 0;
            gridBagConstraints9.anchor = GridBagConstraints.EAST;
            gridBagConstraints9.ipadx = 0;
            gridBagConstraints9.insets = new java.awt.Insets(3, 3, 3, 3);
            gridBagConstraints9.gridy = 3;
            jLabel3 = new JLabel();
            jLabel3.setText("Packets sent to target Server:");
            jPanel3 = new JPanel();
            jPanel3.setLayout(new GridBagLayout());
            jPanel3.setBounds(new java.awt.Rectangle(15, 255, 466, 166));
            jPanel3.setBorder(BorderFactory.createTitledBorder(null,
                    "Statistics", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog",
                            Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
            jPanel3.add(jLabel3, gridBagConstraints9);
            jPanel3.add(jLabel4, gridBagConstraints11);
            jPanel3.add(jLabel5, gridBagConstraints10);
            jPanel3.add(jLabel6, gridBagConstraints12);
            // The fields are added in row order: sent and lost toward the server (rows 3 and 4),
            // then toward the client (rows 5 and 6), then the two percentages beside their lost
            // counts.
            jPanel3.add(getTePacketsSentToServer(), gridBagConstraints13);
            jPanel3.add(getTePacketsLostToServer(), gridBagConstraints14);
            jPanel3.add(getTePacketsSentToClient(), gridBagConstraints15);
            jPanel3.add(getTePacketsLostToClient(), gridBagConstraints16);
            jPanel3.add(getTePacketsLostToServerPercentage(),
                    gridBagConstraints17);
            jPanel3.add(getTePacketsLostToClientPercentage(),
                    gridBagConstraints18);
            jPanel3.add(getJTextArea(), gridBagConstraints20);
        }
        return jPanel3;
    }

    /**
     * This method initializes jTextArea
     *
     * @return javax.swing.JTextArea
     */
    private JTextArea getJTextArea() {
        if (jTextArea == null) {
            jTextArea = new JTextArea();
            // Explains that the counters cover only packets the proxy drops on purpose; drops on
            // the real network still count as sent.
            jTextArea
                    .setText("\"Lost\" packets only show number of packets deliberately lost by the application.\nPackets lost by the bad connection quality are displayed as \"sent\".");
            jTextArea.setEditable(false);
            jTextArea.setFont(new java.awt.Font("Dialog",
                    java.awt.Font.ITALIC, 12));
            // Wrapping keeps the long sentences inside the fixed width of the Statistics panel.
            jTextArea.setLineWrap(true);
        }
        return jTextArea;
    }

    /**
     * This method initializes sliderPacketLoss
     *
     * @return javax.swing.JSlider
     */
    private JSlider getSliderPacketLoss() {
        if (sliderPacketLoss == null) {
            // The JSlider default range of 0 to 100 matches the loss spinner's 0 to 100, so both
            // controls accept the same values.
            sliderPacketLoss = new JSlider();
            sliderPacketLoss.setValue(0);
            sliderPacketLoss.setPaintTicks(true);
            sliderPacketLoss.setMajorTickSpacing(10);
            sliderPacketLoss.setMinorTickSpacing(1);
            sliderPacketLoss.setSnapToTicks(true);
            sliderPacketLoss
                    .addChangeListener(new javax.swing.event.ChangeListener() {
                        @Override
                        public void stateChanged(
                                final javax.swing.event.ChangeEvent e) {
                            // Only user-driven slider moves are forwarded. When the spinner sets
                            // this slider's value, the slider normally lacks focus, so nothing
                            // echoes back. Setting the spinner here fires the spinner's listener,
                            // but its values-equal check then does nothing.
                            if (sliderPacketLoss.isFocusOwner()) {
                                final int value = sliderPacketLoss.getValue();
                                spinPacketLoss.setValue(value);
                                // Both delay and loss are pushed together, reading the sliders,
                                // which now hold the new value.
                                updateProxyParameters();
                            }
                        }
                    });
        }
        return sliderPacketLoss;
    }

    /**
     * This method initializes sliderPing
     *
     * @return javax.swing.JSlider
     */
    private JSlider getSliderPing() {
        if (sliderPing == null) {
            sliderPing = new JSlider();
            // The maximum is set before the value so the ping range becomes 0 to 2000 ms, the same
            // as spinPing.
            sliderPing.setMaximum(2000);
            sliderPing.setSnapToTicks(true);
            sliderPing.setPaintTicks(true);
            sliderPing.setMajorTickSpacing(200);
            sliderPing.setMinorTickSpacing(1);
            sliderPing.setValue(0);
            sliderPing
                    .addChangeListener(new javax.swing.event.ChangeListener() {
                        @Override
                        public void stateChanged(
                                final javax.swing.event.ChangeEvent e) {
                            // Same focus guard as the loss slider: forward only user moves, and
                            // let the spinner's equality check stop the echo.
                            if (sliderPing.isFocusOwner()) {
                                final int value = sliderPing.getValue();
                                spinPing.setValue(value);
                                updateProxyParameters();
                            }
                        }
                    });
        }
        return sliderPing;
    }

    /**
     * This method initializes spinLocalPort
     *
     * @return javax.swing.JSpinner
     */
    private JSpinner getSpinLocalPort() {
        if (spinLocalPort == null) {
            // A no-argument SpinnerNumberModel starts at 0 with no bounds; the bounds 1 to 65535
            // are added here, and the initial value is replaced below.
            final SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
            spinnerModel.setMinimum(1);
            spinnerModel.setMaximum(65535);
            spinLocalPort = new JSpinner();
            spinLocalPort.setFont(new java.awt.Font("Dialog",
                    java.awt.Font.PLAIN, 12));
            spinLocalPort.setModel(spinnerModel);
            // Defaults to 10667, one above the port in the default target address localhost:10666.
            // If the two ports are equal, startProxy shows a LoopbackException dialog about the
            // equal ports.
            spinLocalPort.setValue(10667);
        }
        return spinLocalPort;
    }

    /**
     * This method initializes spinPacketLoss
     *
     * @return javax.swing.JSpinner
     */
    private JSpinner getSpinPacketLoss() {
        if (spinPacketLoss == null) {
            // Loss spinner range 0 to 100, matching the loss slider.
            final SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
            spinnerModel.setMinimum(0);
            spinnerModel.setMaximum(100);
            spinPacketLoss = new JSpinner();
            spinPacketLoss.setFont(new java.awt.Font("Dialog",
                    java.awt.Font.PLAIN, 12));
            spinPacketLoss.setModel(spinnerModel);
            spinPacketLoss.setValue(0);
            spinPacketLoss
                    .addChangeListener(new javax.swing.event.ChangeListener() {
                        @Override
                        public void stateChanged(
                                final javax.swing.event.ChangeEvent e) {
                            // Mirror of the slider guard: a value pushed in from the slider is
                            // not sent back to it. Values are compared rather than focus, because
                            // a typed value is committed as the focus leaves the spinner.
                            if (!spinPacketLoss.getValue().equals(sliderPacketLoss.getValue())) {
                                // The model holds Integer values, so the cast succeeds for any
                                // value that passed the model's bounds.
                                final int value = ((Integer) spinPacketLoss
                                        .getValue()).intValue();
                                // The slider is updated first because updateProxyParameters reads
                                // the sliders, not the spinners. Setting it does not echo back
                                // because the slider's listener requires focus.
                                sliderPacketLoss.setValue(value);
                                updateProxyParameters();
                            }
                        }
                    });
        }
        return spinPacketLoss;
    }

    /**
     * This method initializes spinPing
     *
     * @return javax.swing.JSpinner
     */
    private JSpinner getSpinPing() {
        if (spinPing == null) {
            // Ping spinner range 0 to 2000, matching sliderPing's maximum.
            final SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
            spinnerModel.setMinimum(0);
            spinnerModel.setMaximum(2000);
            spinPing = new JSpinner();
            spinPing.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN,
                    12));
            spinPing.setModel(spinnerModel);
            spinPing.setValue(0);
            spinPing.addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(
                        final javax.swing.event.ChangeEvent e) {
                    // Same guard as the loss spinner: a value copied in from the slider already
                    // equals the slider, so it is not sent back.
                    if (!spinPing.getValue().equals(sliderPing.getValue())) {
                        final int value = ((Integer) spinPing.getValue())
                                .intValue();
                        // Slider first, then the push, so the proxy receives the value just
                        // entered in the spinner.
                        sliderPing.setValue(value);
                        updateProxyParameters();
                    }
                }
            });
        }
        return spinPing;
    }

    /**
     * This method initializes tePacketsLostToClient
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTePacketsLostToClient() {
        if (tePacketsLostToClient == null) {
            tePacketsLostToClient = new JTextField();
            // Output only; the user cannot type into the statistics.
            tePacketsLostToClient.setEditable(false);
            tePacketsLostToClient.setHorizontalAlignment(JTextField.TRAILING);
        }
        return tePacketsLostToClient;
    }

    /**
     * This method initializes tePacketsLostToClientPercentage
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTePacketsLostToClientPercentage() {
        if (tePacketsLostToClientPercentage == null) {
            tePacketsLostToClientPercentage = new JTextField();
            tePacketsLostToClientPercentage.setEditable(false);
            tePacketsLostToClientPercentage
                    .setHorizontalAlignment(JTextField.TRAILING);
        }
        return tePacketsLostToClientPercentage;
    }

    /**
     * This method initializes tePacketsLostToServer
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTePacketsLostToServer() {
        if (tePacketsLostToServer == null) {
            tePacketsLostToServer = new JTextField();
            tePacketsLostToServer.setEditable(false);
            tePacketsLostToServer.setHorizontalAlignment(JTextField.TRAILING);
        }
        return tePacketsLostToServer;
    }

    /**
     * This method initializes tePacketsLostToServerPercentage
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTePacketsLostToServerPercentage() {
        if (tePacketsLostToServerPercentage == null) {
            tePacketsLostToServerPercentage = new JTextField();
            tePacketsLostToServerPercentage.setEditable(false);
            tePacketsLostToServerPercentage
                    .setHorizontalAlignment(JTextField.TRAILING);
        }
        return tePacketsLostToServerPercentage;
    }

    /**
     * This method initializes tePacketsSentToClient
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTePacketsSentToClient() {
        if (tePacketsSentToClient == null) {
            tePacketsSentToClient = new JTextField();
            tePacketsSentToClient.setEditable(false);
            tePacketsSentToClient.setHorizontalAlignment(JTextField.TRAILING);
        }
        return tePacketsSentToClient;
    }

    /**
     * This method initializes tePacketsSentToServer
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTePacketsSentToServer() {
        if (tePacketsSentToServer == null) {
            tePacketsSentToServer = new JTextField();
            tePacketsSentToServer.setEditable(false);
            tePacketsSentToServer.setHorizontalAlignment(JTextField.TRAILING);
        }
        return tePacketsSentToServer;
    }

    /**
     * This method initializes teTargetAddress
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTeTargetAddress() {
        if (teTargetAddress == null) {
            teTargetAddress = new JTextField();
            // Default target; the text is sent as is to startThreads when the proxy starts.
            teTargetAddress.setText("localhost:10666");
            teTargetAddress.setHorizontalAlignment(JTextField.TRAILING);
        }
        return teTargetAddress;
    }

    /**
     * This method initializes this
     *
     */
    private void initialize() {
        // Fixed 507 x 499 size; the absolute child bounds in getJContentPane depend on the window
        // never being resized.
        this.setSize(507, 499);
        this.setResizable(false);
        this.setContentPane(getJContentPane());
        this.setTitle("Delayed UDP Proxy");
    }

    /**
     * Centres using integer division. For example, on a 1920 x 1080 screen: posX = (1920 - 507) /
     * 2 = 706 and posY = (1080 - 499) / 2 = 290. getWidth and getHeight already return the size
     * set in initialize.
     */
    private void centerWindow() {
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final Dimension screenSize = toolkit.getScreenSize();
        final int posX = (screenSize.width -  getWidth()) / 2;
        final int posY = (screenSize.height - getHeight() ) / 2;
        this.setLocation(posX, posY);
    }

    /**
     * Adds the exception message to a fixed preamble; a null message ends up in the text as "null"
     * through string concatenation.
     */
    private void displayProxyThreadError(final Exception exc){
        displayProxyThreadError("Proxy has been stopped because following error has occured:\n" +
                exc.getMessage());
    }

    /**
     * A modal error dialog, so the caller resumes only after the user closes it.
     */
    private void displayProxyThreadError(final String error) {
        JOptionPane.showMessageDialog(this,
                error,
                "Proxy Thread Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Must run once, after the constructor and before the window is shown: it needs lblStatusBar
     * from initialize, and it creates the timer that stopProxy uses.
     */
    private void setupCustoms() {
        centerWindow();
        
        lblStatusBar.setText(VersionInfo.getCopyrightInfo());

        // One listener is registered for the window's whole life; each report it receives creates
        // its own dispatch Runnable.
        data.proxy.setThreadFatalErrorListener(new MyThreadFatalErrorListener());
        
        setupStatisticsTimer();
        setupThisWindowListener();
    }
    
    private void setupStatisticsTimer() {
        // A Swing Timer fires on the event thread, so updateStatistics can write to the text
        // fields directly. The timer is only created here; startProxy starts it and stopProxy
        // stops it.
        statisticsUpdateTimer = new Timer(statisticsUpdateDelayMs, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStatistics();
            }
        });
        
        statisticsUpdateTimer.setDelay(statisticsUpdateDelayMs);
        statisticsUpdateTimer.setInitialDelay(statisticsUpdateDelayMs);
    }
    
    private void setupThisWindowListener() {
        // Closing the window stops the proxy threads first, then exits the JVM.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopProxy();
                System.exit(0);
            }
        });
    }

    /**
     * On any known failure it shows a specific dialog and then throws an empty
     * ProxyStartException, which only tells toggleProxy to reset. If startThreads returns but the
     * proxy does not report running, it returns normally without changing the button, the flag or
     * the timer.
     */
    private void startProxy() throws ProxyStartException {
        final String targetAddress = teTargetAddress.getText();
        int localPort;
        // Values come from the sliders; the paired spinners are kept equal to them by the change
        // listeners.
        final int pingMs = sliderPing.getValue();
        final int packetLossPercentage = sliderPacketLoss.getValue();

        lblStatusBar.setText("Starting proxy");

        // Any failure while reading or checking the port, such as a failed cast or a validatePort
        // exception, is caught here and becomes the same range message.
        try {
            localPort = ((Integer) spinLocalPort.getValue()).intValue();
            HostInfo.validatePort(localPort);
        } catch (final Exception exc) {
            JOptionPane.showMessageDialog(this,
                    "Port not specified or invalid (must be 1 - 65535).",
                    "Error", JOptionPane.ERROR_MESSAGE);
            throw new ProxyStartException();
        }

        // Delay and loss are set before startThreads, so the threads begin with the current
        // settings.
        try {
            data.proxy.setPacketLossPercentage(packetLossPercentage);
            data.proxy.setPacketDelay(pingMs);
            data.proxy.startThreads(targetAddress, localPort);
        } catch (final LoopbackException exc) {
            JOptionPane
                    .showMessageDialog(
                            this,
                            "Local and remote ports are the same.\n"
                                    + "This will result in an infinite loop. ABORTING.",
                            "Error", JOptionPane.ERROR_MESSAGE);
            throw new ProxyStartException();
        } catch (final IncorrectPortNumberException exc) {
            JOptionPane.showMessageDialog(this,
                    "Port invalid (must be 1 - 65535).", "Error",
                    JOptionPane.ERROR_MESSAGE);
            throw new ProxyStartException();
        } catch (final java.net.MalformedURLException exc) {
            JOptionPane.showMessageDialog(this, "Incorrect server address.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            throw new ProxyStartException();
        } catch (final java.net.UnknownHostException exc) {
            JOptionPane.showMessageDialog(this, "Unknown host: "
                    + targetAddress, "Error", JOptionPane.ERROR_MESSAGE);
            throw new ProxyStartException();
        }

        // Only a confirmed running proxy moves the UI into the running state; otherwise the status
        // bar keeps "Starting proxy".
        if(data.proxy.isProxyRunning()) {
            statisticsUpdateTimer.start();
            btnToggleProxy.setText("STOP");
            data.bIsProxyRunning = true;
            lblStatusBar.setText("Proxy is now running!");
        }
    }

    /**
     * Runs from the STOP click, after a failed start, after a fatal thread error and on window
     * close. It can therefore run when the proxy was never started, and it always leaves the
     * button at START and the flag false.
     */
    private void stopProxy() {
        data.proxy.stopThreads();
        statisticsUpdateTimer.stop();
        btnToggleProxy.setText("START");
        data.bIsProxyRunning = false;
        lblStatusBar.setText("Proxy stopped.");
    }

    /**
     * Chooses the action from bIsProxyRunning. A failed start still goes through stopProxy, so the
     * threads, the timer and the button return to their stopped state.
     */
    private void toggleProxy() {
        if (data.bIsProxyRunning == true) {
            stopProxy();
        } else {
            try {
                startProxy();
            } catch (final ProxyStartException exc) {
                stopProxy();
                // Written after stopProxy so this failure text replaces the "Proxy stopped." that
                // stopProxy just set.
                lblStatusBar.setText("FAILED to start the proxy.");
            }
        }
    }

    /**
     * Called from the slider and spinner handlers after the slider already holds the new value, so
     * it reads both settings from the sliders. It also runs while the proxy is stopped; the stored
     * values are then reused at the next start.
     */
    private void updateProxyParameters() {
        if (data.proxy != null) {
            final int delayMs = sliderPing.getValue();
            final int packetLossChance = sliderPacketLoss.getValue();

            data.proxy.setPacketDelay(delayMs);
            data.proxy.setPacketLossPercentage(packetLossChance);
        }
    }

    /**
     * Polled by the timer once a second while running. A direction's total is lost plus sent. For
     * example, 5 lost and 15 sent toward the client give a total of 20, and 5 / 20 shows as 25%.
     */
    private void updateStatistics() {
        final int packetsLostToClient = data.proxy.getNumPacketsLostToClient();
        final int packetsLostToServer = data.proxy.getNumPacketsLostToServer();
        final int packetsSentToClient = data.proxy.getNumPacketsSentToClient();
        final int packetsSentToServer = data.proxy.getNumPacketsSentToServer();
        final int packetsClientTotal = packetsLostToClient + packetsSentToClient;
        final int packetsServerTotal = packetsLostToServer + packetsSentToServer;

        tePacketsLostToClient.setText(Integer.toString(packetsLostToClient));
        tePacketsLostToServer.setText(Integer.toString(packetsLostToServer));
        tePacketsSentToClient.setText(Integer.toString(packetsSentToClient));
        tePacketsSentToServer.setText(Integer.toString(packetsSentToServer));

        updateStatisticsSetPercentage(packetsLostToClient, packetsClientTotal, tePacketsLostToClientPercentage);
        updateStatisticsSetPercentage(packetsLostToServer, packetsServerTotal, tePacketsLostToServerPercentage);
    }
    
    /**
     * Shows the ratio in the given field, or "N/A" when the total is 0, so the division never runs
     * on a zero total.
     */
    private void updateStatisticsSetPercentage(int numerator, int denumerator, JTextField textBox) {
        if (denumerator != 0) {
            // The float cast avoids integer division, which would give 0 for any loss below the
            // total (5 / 20 in ints is 0).
            float percentage = numerator / (float) denumerator;
            // The default-locale percent format multiplies by 100 and shows whole percent, so 0.25
            // becomes "25%" and 0.123 becomes "12%".
            textBox.setText(DecimalFormat.getPercentInstance().format(percentage));
        } else {
            textBox.setText("N/A");
        }
    }

    /**
     * Everything, including construction, runs on the Swing event thread through invokeLater.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final MainWindow thisClass = new MainWindow();
                // setupCustoms comes after the constructor, because it needs the built components,
                // and before setVisible, so the window appears already centred with its timer and
                // listeners in place.
                thisClass.setupCustoms();
                thisClass.setVisible(true);
            }
        });
    }
}

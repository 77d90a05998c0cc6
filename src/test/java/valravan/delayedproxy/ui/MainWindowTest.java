/*
 * Drives the real MainWindow through Swing. main runs once per class and the shown frame is found,
 * then private widgets are read by reflection by field name. Each test gets a new UdpEcho and free
 * port, fills in the target and port, clicks the toggle button and polls the status label until it
 * shows the expected text. Widget changes run on the event thread through invokeAndWait or
 * invokeLater. The window is shared by all tests, so tearDown stops a running proxy, and tests
 * that change ping or loss set them back to 0 in finally.
 */
package valravan.delayedproxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valravan.delayedproxy.UdpEcho.receive;
import static valravan.delayedproxy.UdpEcho.send;
import static valravan.delayedproxy.UdpEcho.waitFor;
import static valravan.delayedproxy.UdpEcho.waitUntilForwarding;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.DatagramSocket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valravan.delayedproxy.UdpEcho;
import valravan.delayedproxy.VersionInfo;
import valravan.delayedproxy.network.ProxyManager;

public class MainWindowTest {

    /**
     * Static because main runs once for the whole class, so settings one test leaves behind are
     * seen by the next.
     */
    private static MainWindow window;
    private static String statusWhenShown;
    private UdpEcho echo;
    private int localPort;

    @BeforeClass
    public static void showWindow() throws Exception {
        MainWindow.main(new String[0]);
        // main builds and shows the window in an event queued before this one
        SwingUtilities.invokeAndWait(() -> { });
        // Keeps the last showing MainWindow; if none is found, window stays null and every later
        // field call fails.
        for (final Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow && frame.isShowing()) {
                window = (MainWindow) frame;
            }
        }
        statusWhenShown = status();
    }

    @Before
    public void setUp() throws Exception {
        echo = new UdpEcho();
        localPort = UdpEcho.freePort();
    }

    @After
    public void tearDown() throws Exception {
        // The button toggles, so clicking while the proxy is stopped would start it; it is only
        // clicked when the status says running.
        if (status().equals("Proxy is now running!")) {
            clickAndWaitFor("Proxy stopped.");
        }
        echo.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(final String name) throws Exception {
        final Field field = MainWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(window);
    }

    private static String status() throws Exception {
        return ((JLabel) field("lblStatusBar")).getText();
    }

    private void setTarget(final String target) throws Exception {
        final JTextField address = field("teTargetAddress");
        final JSpinner port = field("spinLocalPort");
        SwingUtilities.invokeAndWait(() -> {
            address.setText(target);
            // The spinner takes this test's free port, so each test forwards from a different
            // local port.
            port.setValue(localPort);
        });
    }

    private void clickAndWaitFor(final String expectedStatus) throws Exception {
        final JButton button = field("btnToggleProxy");
        // invokeLater rather than invokeAndWait: the click can open a modal dialog, which would
        // block the wait until the dialog closed.
        SwingUtilities.invokeLater(button::doClick);
        waitFor(() -> status().equals(expectedStatus));
    }

    private static void focus(final Component component) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            window.toFront();
            component.requestFocus();
        });
        // Focus only goes to a component in the front window, and requestFocus does not take
        // effect at once, so the method waits until the component owns focus.
        waitFor(component::isFocusOwner);
    }

    @Test
    public void windowShowsCopyrightInStatusBar() {
        assertEquals(VersionInfo.getCopyrightInfo(), statusWhenShown);
    }

    @Test
    public void startForwardsAndStopFreesThePort() throws Exception {
        setTarget("127.0.0.1:" + echo.port);
        clickAndWaitFor("Proxy is now running!");
        try (DatagramSocket client = new DatagramSocket()) {
            waitUntilForwarding(client, localPort);
            send(client, localPort, "hello");
            assertEquals("hello", receive(client, 2000));
        }
        clickAndWaitFor("Proxy stopped.");
        // Binding the port again succeeds only if stopping released it; otherwise this throws and
        // the test fails.
        new DatagramSocket(localPort).close();
    }

    @Test
    public void pingSpinnerDelaysTheRunningProxy() throws Exception {
        final JSpinner spinPing = field("spinPing");
        final JSlider sliderPing = field("sliderPing");
        setTarget("127.0.0.1:" + echo.port);
        clickAndWaitFor("Proxy is now running!");
        try (DatagramSocket client = new DatagramSocket()) {
            waitUntilForwarding(client, localPort);
            // Setting the spinner must also move the slider and change the delay of the proxy
            // already running.
            SwingUtilities.invokeAndWait(() -> spinPing.setValue(400));
            assertEquals(400, sliderPing.getValue());
            final long sentAt = System.nanoTime();
            send(client, localPort, "slow");
            assertEquals("slow", receive(client, 5000));
            // each of the two legs times its half in whole milliseconds (DatagramBase)
            assertTrue((System.nanoTime() - sentAt) / 1000000 >= 400 - 2);
        } finally {
            SwingUtilities.invokeAndWait(() -> spinPing.setValue(0));
        }
    }

    private static void typeAndLeave(final JSpinner spinner, final String text, final Component next)
            throws Exception {
        final JTextField editor = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        focus(editor);
        // Only the editor text is set here; nothing is committed until focus moves away in the
        // next step.
        SwingUtilities.invokeAndWait(() -> editor.setText(text));
        focus(next);
    }

    @Test
    public void spinnerEditsApplyWhenFocusLeaves() throws Exception {
        final JSpinner spinPing = field("spinPing");
        final JSpinner spinPacketLoss = field("spinPacketLoss");
        final JSlider sliderPing = field("sliderPing");
        final JSlider sliderPacketLoss = field("sliderPacketLoss");
        final ProxyManager proxy = ((MainWindow.MyData) field("data")).proxy;
        try {
            // the spinner commits a typed value only as the focus leaves it
            typeAndLeave(spinPing, "400", sliderPacketLoss);
            // Moving focus to the button commits the loss spinner, just as moving to the slider
            // committed the ping spinner.
            typeAndLeave(spinPacketLoss, "30", field("btnToggleProxy"));
            assertEquals(400, sliderPing.getValue());
            // Reads the value back from the window's own ProxyManager, so this checks the value
            // reached the proxy and not just the slider.
            assertEquals(400, proxy.getPacketDelay());
            assertEquals(30, sliderPacketLoss.getValue());
            assertEquals(30, proxy.getPacketLossPercentage());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                spinPing.setValue(0);
                spinPacketLoss.setValue(0);
            });
        }
    }

    @Test
    public void failedStartShowsDialogAndFailedStatus() throws Exception {
        // The target port equals the local port, the loopback case that ProxyManagerTest expects
        // startThreads to reject.
        setTarget("127.0.0.1:" + localPort);
        final JButton button = field("btnToggleProxy");
        SwingUtilities.invokeLater(button::doClick);
        // A one-slot array lets the lambda store the dialog it finds, since a local captured by a
        // lambda cannot be reassigned.
        final JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (final Window shown : Window.getWindows()) {
                if (shown instanceof JDialog && shown.isShowing()) {
                    dialog[0] = (JDialog) shown;
                }
            }
            return dialog[0] != null;
        });
        // The dialog is disposed on the event thread, and the failed status is only checked after
        // that.
        SwingUtilities.invokeLater(dialog[0]::dispose);
        waitFor(() -> status().equals("FAILED to start the proxy."));
    }
}

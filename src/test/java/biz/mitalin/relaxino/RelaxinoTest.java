/*
 * Robolectric tests that drive the Relaxino activity through a shadowed Bluetooth adapter and
 * socket. Helpers pair a fake device, launch the activity, type a name and click Open, then write
 * ASCII bytes into the connected socket's input feeder. Connecting and reading run off the UI
 * thread and post their results to the main looper, so waitFor keeps idling that looper until a
 * condition holds or ten seconds pass. Bonded devices live on the static default adapter, so pair
 * must run before any Open that should find the device.
 */
package biz.mitalin.relaxino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RelaxinoTest {

    /**
     * Bonds one device with a fixed address and the given name and turns the adapter on; a second
     * call replaces the bonded set with a new single device.
     */
    private static BluetoothDevice pair(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    private static Relaxino launch() {
        // setup() runs the startup lifecycle, so views, buttons and the update thread exist before
        // a test touches them.
        return Robolectric.buildActivity(Relaxino.class).setup().get();
    }

    /** Types the name into the device field and clicks Open. */
    private static void open(Relaxino activity, String name) {
        activity.BTlabel1.setText(name);
        activity.openButton.performClick();
    }

    private static Relaxino connected() throws InterruptedException {
        pair("HeartBeat");
        Relaxino activity = launch();
        open(activity, "HeartBeat");
        // An enabled Close is taken as the sign that the connect finished; if it never enables,
        // waitFor fails with "timed out".
        waitFor(() -> activity.closeButton.isEnabled());
        return activity;
    }

    private static void feed(Relaxino activity, String bytes) throws Exception {
        // Bytes written to the feeder become readable on the socket's input stream, and '#' ends a
        // reading: "7" then "5#" yields 75.
        shadowOf(activity.mmSocket).getInputStreamFeeder().write(bytes.getBytes("US-ASCII"));
    }

    private static String text(Relaxino activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Relaxino activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Runs the main looper's posted work until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10000 ms; idling before each check lets the condition see
        // work posted since the last pass.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    @Test
    public void opensWaitingWithCloseDisabled() {
        Relaxino activity = launch();
        assertEquals("Waiting...", text(activity, R.id.sentRateTextView));
        assertEquals(0xFFAA33AA, background(activity, R.id.sentRateTextView));
        assertTrue(activity.openButton.isEnabled());
        assertFalse(activity.closeButton.isEnabled());
        assertEquals("BT Device", text(activity, R.id.BTlabel1));
        // The update thread starts with the activity, before any connection exists.
        assertTrue(activity.updateThread.isAlive());
    }

    @Test
    public void seekBarSetsTargetWithFloorOf30() {
        Relaxino activity = launch();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.rateSeekBar);
        seekBar.setProgress(80);
        assertEquals("Target: 80 bpm", text(activity, R.id.targetTextView));
        // Progress below 30 is pulled back to 30, and the target label shows the clamped value.
        seekBar.setProgress(10);
        assertEquals(30, seekBar.getProgress());
        assertEquals("Target: 30 bpm", text(activity, R.id.targetTextView));
    }

    @Test
    public void rowFlashesPurpleAboveTargetAndGreenOtherwise() throws Exception {
        Relaxino activity = connected();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.rateSeekBar);
        seekBar.setProgress(30);
        // With the target at 30 and no reading yet the row is green; a reading of 75 above the
        // target makes it alternate purple and black, so both colors are awaited.
        waitFor(() -> background(activity, R.id.tableRow2) == AColor.GREEN);
        feed(activity, "75#");
        waitFor(() -> background(activity, R.id.tableRow2) == AColor.PURPLE);
        waitFor(() -> background(activity, R.id.tableRow2) == AColor.BLACK);
        // A target equal to the rate is not above it, so the row returns to green.
        seekBar.setProgress(75);
        waitFor(() -> background(activity, R.id.tableRow2) == AColor.GREEN);
    }

    @Test
    public void openConnectsToPairedDeviceNamedInField() throws Exception {
        ShadowBluetoothSocket socket =
            shadowOf(pair("HeartBeat").createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // connect() on this socket now waits until unblockConnect; the activity is handed this
        // same socket for the device.
        socket.blockConnect();
        // Lets go of a connect that holds the UI thread, so that it fails this test, not hangs it.
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(10000);
                socket.unblockConnect();
            } catch (InterruptedException e) {
            }
        });
        release.start();
        ActivityController<Relaxino> controller = Robolectric.buildActivity(Relaxino.class).setup();
        Relaxino activity = controller.get();
        open(activity, "HeartBeat");
        // The connect waits on the device off the UI thread, with Open disabled.
        assertEquals("Looking For BT Device", text(activity, R.id.label));
        assertFalse(activity.openButton.isEnabled());
        // Interrupting release sends its sleep into the catch, so it never unblocks the socket a
        // second time.
        release.interrupt();
        // Lets the pending connect finish so the result can post to the main looper.
        socket.unblockConnect();
        waitFor(() -> activity.closeButton.isEnabled());
        assertEquals("Connection Opened: HeartBeat", text(activity, R.id.label));
        assertFalse(activity.openButton.isEnabled());
        assertTrue(activity.workerThread.isAlive());

        // Leaving the screen ends the flash and the reader.
        controller.destroy();
        // Joins are limited to 10 seconds so a thread that keeps running fails the assertions
        // below instead of hanging the test.
        activity.updateThread.join(10000);
        activity.workerThread.join(10000);
        assertFalse(activity.updateThread.isAlive());
        assertFalse(activity.workerThread.isAlive());
    }

    @Test
    public void openOpensNothingForUnpairedOrUnknownName() throws Exception {
        Relaxino activity = connected();
        // Closing first re-enables Open for the searches below.
        activity.closeButton.performClick();
        // No paired device at all: the device of the earlier search must not be tried again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        // With no bonded device the label stays on the searching text and no connect starts, so
        // Close stays disabled.
        open(activity, "Other");
        assertEquals("Looking For BT Device", text(activity, R.id.label));
        assertFalse(activity.closeButton.isEnabled());

        pair("HeartBeat");
        // A name that matches no bonded device leaves mmDevice null and Open usable.
        open(activity, "Other");
        assertEquals("Unknown Device", text(activity, R.id.label));
        assertNull(activity.mmDevice);
        assertTrue(activity.openButton.isEnabled());
    }

    @Test
    public void openReportsConnectAndAdapterProblems() throws Exception {
        // Every device hands out one shared socket; once closed, connect() on it fails.
        pair("HeartBeat").createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // With the adapter off, the activity both asks to enable it and still tries the connect,
        // which fails on the closed socket and re-enables Open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Relaxino activity = launch();
        open(activity, "HeartBeat");
        waitFor(() -> text(activity, R.id.label).equals("Cannot Connect - Please Try Again"));
        assertTrue(activity.openButton.isEnabled());
        assertFalse(activity.closeButton.isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
            shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With Bluetooth reported unsupported there is no default adapter, and Open reports that
        // on the label.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open(activity, "HeartBeat");
        assertEquals("No BT Adapter Available", text(activity, R.id.label));
    }

    @Test
    public void readingsShowRateOrProblem() throws Exception {
        Relaxino activity = connected();
        feed(activity, "7");
        feed(activity, "5#");
        waitFor(() -> text(activity, R.id.sentRateTextView).equals("Your Heart Rate is:  75 bpm"));
        // 800 for a rate of 75 matches 60000 / 75, the milliseconds in one beat.
        assertEquals(800, (int) ReflectionHelpers.getField(activity, "interval"));

        // A non-numeric reading only sets the status label; the last valid rate stays on screen.
        feed(activity, "abc#");
        waitFor(() -> text(activity, R.id.label).equals("Invalid Data from Connection"));
        assertEquals("Your Heart Rate is:  75 bpm", text(activity, R.id.sentRateTextView));

        // A reading of 0 shows the sensing text instead of a rate.
        feed(activity, "0#");
        waitFor(() -> text(activity, R.id.sentRateTextView).equals("Sensing Heart Rate"));

        // Both read() and available() throw, so whichever the reader calls simulates a lost link,
        // which ends the reader and reports the closed connection.
        activity.mmInputStream = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("link lost");
            }

            @Override
            public int available() throws IOException {
                return read();
            }
        };
        waitFor(() -> text(activity, R.id.label).equals("Connection Closed"));
        activity.workerThread.join(10000);
        assertFalse(activity.workerThread.isAlive());
    }

    @Test
    public void closeShutsLinkAndRestoresScreen() throws Exception {
        Relaxino activity = connected();
        // Cleared first so the check below shows Close writes the connected device's name back
        // into the field.
        activity.BTlabel1.setText("");
        activity.closeButton.performClick();
        assertEquals("Connection Closed", text(activity, R.id.label));
        assertEquals("Waiting...", text(activity, R.id.sentRateTextView));
        assertTrue(activity.openButton.isEnabled());
        assertFalse(activity.closeButton.isEnabled());
        assertEquals("HeartBeat", text(activity, R.id.BTlabel1));
        // Close must shut the socket itself, not only reset the screen.
        assertFalse(activity.mmSocket.isConnected());
        activity.workerThread.join(10000);
        assertFalse(activity.workerThread.isAlive());
    }
}

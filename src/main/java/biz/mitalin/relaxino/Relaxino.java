/*
 * Drives a biofeedback screen: the user picks a target heart rate on a seek bar, connects to a
 * paired Bluetooth serial device named in a text field, and receives heart rate readings as ASCII
 * numbers ended by '#'. A reader thread assembles each reading and hands it to the UI thread,
 * which shows the rate and turns it into a beat interval. A separate flash thread loops forever,
 * blanking a table row for one interval and then lighting it for a fixed pulse, purple when the
 * received rate exceeds the target and green otherwise. Connecting needs findBT, then openBT,
 * which starts the reader on success; closeBT stops the reader and closes the socket.
 */
package biz.mitalin.relaxino;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class Relaxino extends Activity {

    TextView myLabel;
    TextView BTlabel1;
    /**
     * Name of the paired device to connect to; findBT overwrites it from the label text and
     * closeBT writes it back to the label.
     */
    String BTdevice = "BT Device";
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    Thread updateThread;
    /**
     * Holds the bytes of the reading being assembled; readBufferPosition counts them and returns
     * to zero at each '#' terminator.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    private volatile int interval = 0; // This is used to update the screen flash rate
    /**
     * Length in milliseconds of the coloured part of each flash cycle.
     */
    final int pulse = 100;
    /**
     * Set only by the seek bar listener, so it stays 0 until the bar first changes; with a target
     * of 0, any nonzero received rate shows purple.
     */
    private int targetRate = 0;
    private int sentRate = 0;
    private String sentRateString = null;
    final int[] COLORS = {AColor.GREEN, AColor.RED};
    private TextView rateTextView;
    private View flashRow = null;
    private TextView sentTextView;
    /**
     * Written on the UI thread and read by the reader thread's loop test, hence volatile; setting
     * it ends the loop at its next check.
     */
    volatile boolean stopWorker;
    Button openButton;
    Button closeButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relaxino1);

        rateTextView = (TextView) findViewById(R.id.targetTextView);

        // The row whose background the flash thread toggles; it starts black.
        flashRow = findViewById(R.id.tableRow2);
        flashRow.setBackgroundColor(Color.BLACK);
        sentTextView = (TextView) findViewById(R.id.sentRateTextView);
        BTlabel1 = (TextView) findViewById(R.id.BTlabel1);

        sentTextView.setBackgroundColor(Color.argb(255, 0xAA, 0x33, 0xAA));
        sentTextView.setText("Waiting...");

        SeekBar customSeekBar = (SeekBar) findViewById(R.id.rateSeekBar);
        customSeekBar.setOnSeekBarChangeListener(rateSeekBarListener);

        // Flash the row: black for one beat interval, then a short coloured pulse
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Until a reading arrives, interval is 0, so each cycle is an instant black
                // followed by the 100 ms coloured pulse.
                while (true) {
                    try {
                        updateBackColor();
                        // Both colour changes are posted to the UI thread and the sleeps only pace
                        // them; at 75 bpm a cycle is 800 ms black plus 100 ms colour.
                        Thread.sleep(interval);
                        updateColor();
                        Thread.sleep(pulse);
                    } catch (InterruptedException e) {
                        // Interrupted by onDestroy: the flash ends with the screen.
                        return;
                    }
                }
            }
        });

        updateThread.start();

        openButton = (Button) findViewById(R.id.open);
        closeButton = (Button) findViewById(R.id.close);
        // Close stays disabled until a connection succeeds and is disabled again by closeBT.
        closeButton.setEnabled(false);
        myLabel = (TextView) findViewById(R.id.label);

        openButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    myLabel.setText("Looking For BT Device");
                    // findBT may leave mmDevice null, in which case openBT does nothing and the
                    // label keeps whatever message findBT left.
                    findBT();

                    openBT();
                }
                catch (IOException ex) {
                    myLabel.setText("Cannot Connect - Please Try Again");
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    closeBT();
                }
                catch (IOException ex)
                {
                	myLabel.setText("Cannot Close BT Connection");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the flash nor the reader may outlive the screen.
        updateThread.interrupt();
        // The reader thread is not interrupted; it stops when its loop next sees this flag.
        stopWorker = true;
    }

    private void updateRateDisplay()
    {
        rateTextView.setText("Target: " + targetRate + " bpm");
    }

    private void updateColor() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Equal rates count as on target and show green, as does a received rate of 0.
                if (sentRate > targetRate)
                    flashRow.setBackgroundColor(AColor.PURPLE);
                else flashRow.setBackgroundColor(AColor.GREEN);
            }
        });
    }

    private void updateBackColor() {
        runOnUiThread(new Runnable() {
            public void run() {

                flashRow.setBackgroundColor(AColor.BLACK);
            }
        });
    }

    void findBT() {
        // The device to look for is whatever name the BTlabel1 field currently holds.
        BTdevice = BTlabel1.getText().toString();
        // Only a name match leaves mmDevice set.
        mmDevice = null;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) {
            myLabel.setText("No BT Adapter Available");
            return;
        }

        // The enable request is only started here; the search below runs without waiting for the
        // user's answer.
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, 0);
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size() > 0) {
            for(BluetoothDevice device : pairedDevices) {
                // Names must match exactly, case included, and the first match wins.
                if(device.getName().equals(BTdevice))
                {
                    mmDevice = device;
                    break;
                } else {
                    myLabel.setText("Unknown Device");
                }
            }
        }
    }

    void openBT()
        throws IOException {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

        // With no matched device no socket is created and the buttons are left unchanged.
        if (mmDevice != null) {
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // Open stays disabled while connecting, so a second tap starts no second link.
            openButton.setEnabled(false);
            // connect() blocks until connected, so it runs off the UI thread, and the outcome is
            // shown back on it.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Blocks until the link is up or fails; the streams are fetched only after
                        // it succeeds.
                        mmSocket.connect();
                        mmOutputStream = mmSocket.getOutputStream();
                        mmInputStream = mmSocket.getInputStream();
                    }
                    catch (IOException ex)
                    {
                        try
                        {
                            // Releases the half-open socket; a failure while closing is ignored
                            // because the connect error is already being reported.
                            mmSocket.close();
                        }
                        catch (IOException closeEx) {}
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                myLabel.setText("Cannot Connect - Please Try Again");
                                openButton.setEnabled(true);
                            }
                        });
                        return;
                    }
                    // Starting the reader on the UI thread makes the Handler it creates post its
                    // results to that thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            beginListenForData();
                            myLabel.setText("Connection Opened: " + BTdevice);
                            closeButton.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    }

    void beginListenForData()
    {
        // Bound to the calling thread's looper, which is the UI thread here, so posted runnables
        // may touch views and the rate fields.
        final Handler handler = new Handler();

        // Reset so that a reconnect after closeBT starts with a running loop and an empty buffer.
        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];
        workerThread = new Thread(new Runnable()
        {
            public void run()
            {
                while(!Thread.currentThread().isInterrupted() && !stopWorker)
                {
                    try
                    {
                        // Each pass reads only when bytes are already waiting, so the read below
                        // does not wait for data.
                        int bytesAvailable = mmInputStream.available();
                        if(bytesAvailable > 0)
                        {
                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);

                            for(int i=0;i<bytesAvailable;i++)
                            {
                                byte b = packetBytes[i];
                                // Each heart rate reading is terminated by '#'
                                if(b == '#')
                                {
                                    // The bytes gathered before the '#' form the reading; input
                                    // "72#" yields "72" and the position returns to 0.
                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0,
                                        encodedBytes.length);
                                    final String data = new String(encodedBytes, "US-ASCII");
                                    readBufferPosition = 0;

                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            sentRateString = data;
                                            try {
                                                // If parsing fails, sentRate keeps its previous
                                                // value and the display below shows that value.
                                                sentRate = Integer.parseInt(sentRateString);
                                            }
                                            catch (NumberFormatException e){
                                                myLabel.setText("Invalid Data from Connection");
                                            }

                                            // A reading of 0 is shown as still sensing and leaves
                                            // interval unchanged.
                                            if (sentRate == 0) sentTextView.setText("Sensing Heart Rate");

                                            if (sentRate != 0) {
                                                sentTextView.setText("Your Heart Rate is:  " + sentRate + " bpm");
                                                // Beat interval in milliseconds is 60 seconds
                                                // divided by the rate; 72 bpm gives 833.33, rounded
                                                // to 833.
                                                interval = (int) Math.round (60d / sentRate * 1000d);
                                            }
                                        }
                                    });
                                }
                                else if (readBufferPosition < readBuffer.length)
                                {
                                    // Bytes beyond the 1024-byte buffer are dropped until the next
                                    // '#'.
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        // A read failure ends the loop after this pass and is reported on the UI
                        // thread.
                        stopWorker = true;
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                myLabel.setText("Connection Closed");
                            }
                        });
                    }
                }
            }
        });

        workerThread.start();
    }

    void closeBT()
        throws IOException {
        // Stops the reader loop at its next check; the streams and socket closed below are those
        // set by a successful openBT.
        stopWorker = true;
        mmOutputStream.close();
        mmInputStream.close();
        mmSocket.close();
        myLabel.setText("Connection Closed");
        sentTextView.setText("Waiting...");
        openButton.setEnabled(true);
        closeButton.setEnabled(false);
        // Puts back the device name that findBT read from this field.
        BTlabel1.setText(BTdevice);
    }

    /**
     * Only progress changes matter; the start and end of touch tracking are ignored.
     */
    private SeekBar.OnSeekBarChangeListener rateSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Update targetRate
            if (seekBar.getProgress()<30) seekBar.setProgress(30); // Set a lower limit of 30 beats per minute
            // After the clamp the target is at least 30; dragging to 12 snaps the bar to 30 and
            // sets a target of 30.
            targetRate = seekBar.getProgress();
            updateRateDisplay();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
}

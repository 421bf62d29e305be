/*
 * Drives eight LED toggle buttons: a click checks that Wi-Fi is connected, turns the chosen
 * command into a short string such as "2on", recolours that button's on/off pair, and hands the
 * string to a background task. The task sends it as a UDP datagram to port 8888, up to four times.
 * The host comes from the system property board.host, or a built-in default when that property is
 * unset. The shared flag send_finish is false while a task is sending and true again once it ends.
 */
package com.lorlelia.automtion;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class WifiActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate; buttonClick matches the clicked view against these by reference.
     */
    public Button led1On, led1Off, led2On, led2Off, led3On, led3Off,led4On, led4Off;
    public String str;
    /**
     * Cleared when a background send starts and set again in onPostExecute on the UI thread.
     */
    public boolean send_finish = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        led1On = findViewById(R.id.btn_1_ledOn);
        led1Off = findViewById(R.id.btn_1_ledOff);
        led2On = findViewById(R.id.btn_2_ledOn);
        led2Off = findViewById(R.id.btn_2_ledOff);
        led3On = findViewById(R.id.btn_3_ledOn);
        led3Off = findViewById(R.id.btn_3_ledOff);
        led4On = findViewById(R.id.btn_4_ledOn);
        led4Off = findViewById(R.id.btn_4_ledOff);
    }

    public void buttonClick(View v)
    {
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without a Wi-Fi connection only a toast is shown: no colours change and nothing is sent.
        if (wifiInfo.isConnected() == false)
        {
            Toast.makeText(this, "Please connect to HomeAutomation wifi", Toast.LENGTH_SHORT).show();
        }
        else
        {
            String msg;

            // Each branch paints the pressed button (green for on, red for off) and resets its
            // partner to white, so a pair shows one state at a time.
            if (v == led1On)
            {
                msg = "1on";
                led1On.setBackgroundColor(Color.GREEN);
                led1Off.setBackgroundColor(Color.WHITE);
            }
            else if (v == led1Off)
            {
                msg = "1off";
                led1Off.setBackgroundColor(Color.RED);
                led1On.setBackgroundColor(Color.WHITE);
            }
            else if (v == led2On)
            {
                msg = "2on";
                led2On.setBackgroundColor(Color.GREEN);
                led2Off.setBackgroundColor(Color.WHITE);
            }
            else if (v == led2Off)
            {
                msg = "2off";
                led2Off.setBackgroundColor(Color.RED);
                led2On.setBackgroundColor(Color.WHITE);
            }
            else if (v == led3On)
            {
                msg = "3on";
                led3On.setBackgroundColor(Color.GREEN);
                led3Off.setBackgroundColor(Color.WHITE);
            }
            else if (v == led3Off)
            {
                msg = "3off";
                led3Off.setBackgroundColor(Color.RED);
                led3On.setBackgroundColor(Color.WHITE);
            }

            else if (v == led4On)
            {
                msg = "4on";
                led4On.setBackgroundColor(Color.GREEN);
                led4Off.setBackgroundColor(Color.WHITE);
            }

            else
            {
                // Any view not matched above lands here and sends "4off".
                msg = "4off";
                led4Off.setBackgroundColor(Color.RED);
                led4On.setBackgroundColor(Color.WHITE);
            }

            // A fresh task is created per click, since an AsyncTask instance can only be executed
            // once.
            new client().execute(msg);
        }
    }

    /**
     * Runs the socket work in doInBackground, off the UI thread, with the command string as its
     * first argument.
     */
    class client extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... arg) {

            send_finish = false;
            DatagramSocket client_socket = null;
            try {
                client_socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            try {
                assert client_socket != null;
                client_socket.setSoTimeout(500);
                // The command is stored in the activity's shared str field, which the packet below
                // reads.
                str = arg[0];
            } catch (SocketException e) {

                e.printStackTrace();
            }
            InetAddress IPAddress = null;
            try {
                IPAddress = InetAddress.getByName(System.getProperty("board.host", "192.168.4.1"));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // The length is the string's char count, which equals its byte count for these ASCII
            // commands; "4off" gives a 4-byte payload.
            DatagramPacket send_packet = new DatagramPacket(str.getBytes(), str.length(), IPAddress, 8888);


            try {
                // Broadcast is enabled so that board.host may also name a broadcast address.
                client_socket.setBroadcast(true);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // Send the command four times, stopping at the first failure
            for (int i = 1; i <= 4; i++)
            {
                try {
                    client_socket.send(send_packet);
                } catch (IOException e) {
                    e.printStackTrace();
                    // After the first failed send the loop stops, so 1 to 4 copies go out.
                    break;
                }

            }
            client_socket.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            send_finish = true;
        }
    }
}

/*
 * Robolectric tests for the launcher activity's LED buttons. The first test clicks a button with
 * no connected wifi and expects a toast with an unchanged background. The second fakes a connected
 * wifi network and sets the system property board.host to loopback. It then listens on UDP port
 * 8888 while clicking every button in turn, checking the datagrams each click sends and the
 * background colours of both buttons in each on/off pair. The property is global state, so it is
 * cleared in a finally block.
 */
package com.lorlelia.automtion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    private static final int[] BUTTONS = {R.id.btn_1_ledOn, R.id.btn_1_ledOff, R.id.btn_2_ledOn, R.id.btn_2_ledOff,
            R.id.btn_3_ledOn, R.id.btn_3_ledOff, R.id.btn_4_ledOn, R.id.btn_4_ledOff};
    private static final String[] COMMANDS = {"1on", "1off", "2on", "2off", "3on", "3off", "4on", "4off"};

    /** Starts the activity that the manifest gives the launcher. */
    private static WifiActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry resolves to WifiActivity, so the tests exercise
        // what a user would open.
        assertEquals(WifiActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WifiActivity.class, intent).setup().get();
    }

    private static int colour(Button button) {
        // Throws ClassCastException if a background is not a plain ColorDrawable.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    @Test
    public void pressWithoutWifiShowsToastAndLeavesColour() {
        WifiActivity activity = launch();
        Button button = activity.findViewById(R.id.btn_2_ledOn);
        Drawable before = button.getBackground();

        button.performClick();

        assertEquals("Please connect to HomeAutomation wifi", ShadowToast.getTextOfLatestToast());
        // Identity, not colour, is compared, so even assigning a new drawable of the same colour
        // fails this check.
        assertSame(before, button.getBackground());
    }

    @Test
    public void eachButtonSendsItsCommandFourTimesAndColoursItsPair() throws Exception {
        System.setProperty("board.host", "127.0.0.1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiActivity activity = launch();

        // Bound before any click so no datagram is missed; the 5000 ms timeout turns a missing
        // packet into a failure instead of a hang.
        try (DatagramSocket board = new DatagramSocket(8888, InetAddress.getByName("127.0.0.1"))) {
            board.setSoTimeout(5000);
            for (int i = 0; i < BUTTONS.length; i++) {
                Button pressed = activity.findViewById(BUTTONS[i]);
                pressed.performClick();
                for (int n = 0; n < 4; n++) {
                    // Sixteen bytes covers the longest command, which is four bytes.
                    DatagramPacket packet = new DatagramPacket(new byte[16], 16);
                    board.receive(packet);
                    assertEquals(COMMANDS[i], new String(packet.getData(), 0, packet.getLength()));
                }
                assertEquals(i % 2 == 0 ? Color.GREEN : Color.RED, colour(pressed));
                // XOR with 1 flips the low bit (0↔1, 2↔3), pairing each on button with its off
                // button, which must be white.
                assertEquals(Color.WHITE, colour(activity.findViewById(BUTTONS[i ^ 1])));
            }
        } finally {
            System.clearProperty("board.host");
        }
    }
}

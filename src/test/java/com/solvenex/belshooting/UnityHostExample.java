package com.solvenex.belshooting;

import com.pelsanix.ble.GSensorController;
import com.solvenex.blemanager.BleManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part as a Unity script would, with one controller, and prints each
 * message that reaches Unity (tag "Unity") and each command written to the device. Not a test;
 * run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// Log output, including each message sent to Unity, goes to stdout.
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		GSensorController.prepareAndroid(true);

		// Reports Yes, because Bluetooth is on.
		BleManager.initBLEManager();
		ComBleWrapper.InitGSensor();
		GSensorController.idle();

		ComBleWrapper.onUnityStartScan();
		GSensorController controller = new GSensorController("00:11:22:33:44:01", "GSensor");
		new GSensorController("00:11:22:33:44:02", "GSensor-2");
		// Gives the scan countdown time to post messages before idle runs them.
		Thread.sleep(1100);
		GSensorController.idle();

		ComBleWrapper.onChoseToConnectDevice(0);
		controller.accept();

		int[] frame = {0x5A, 0x01, 0x01, 0x23, 0x0E, 0xDD, 0x07, 0xFF, 0x00, 0x64};
		ComBleWrapper.onsetGSensorData(1);
		controller.send(frame);
		ComBleWrapper.onsetGSensorData(2);
		controller.send(frame);
		// Byte 8 = 0x01 presses key 1; the next frame releases it.
		controller.send(0x5A, 0x01, 0x01, 0x23, 0x0E, 0xDD, 0x07, 0xFF, 0x01, 0x64);
		controller.send(frame);
		ComBleWrapper.onsetGSensorData(3);
		controller.send(frame);

		ComBleWrapper.onUnityColiderEngine(true);
		printWritten(controller.written());
		ComBleWrapper.onUnityColiderEngine(false);
		printWritten(controller.written());

		ComBleWrapper.onUnityStopScan();
		GSensorController.idle();
		controller.dropLink(8);
	}

	private static void printWritten(byte[] command) {
		// For example, "FFF2 <- A5 01 FF" for vibration on.
		StringBuilder hex = new StringBuilder("FFF2 <-");
		for (byte b : command) {
			hex.append(String.format(" %02X", b));
		}
		System.out.println(hex);
	}
}

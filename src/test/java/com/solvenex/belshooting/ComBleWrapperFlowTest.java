package com.solvenex.belshooting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsanix.ble.GSensorController;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** ComBleWrapper's state is static, as in a Unity process, so one flow makes its calls in order. */
@RunWith(RobolectricTestRunner.class)
public class ComBleWrapperFlowTest {
	private int seen;

	/** The messages that reached Unity since the last call, leaving out the scan countdown. */
	private List<String> newMessages() {
		List<String> all = GSensorController.unityMessages();
		List<String> fresh = new ArrayList<>(all.subList(seen, all.size()));
		// The countdown sends only numbers; those are dropped.
		fresh.removeIf(message -> message.matches("OnCONNECTNotificationEvent\\(\\d+\\)"));
		// Later calls return only what came after this point.
		seen = all.size();
		return fresh;
	}

	@Test
	public void unityDrivesTheController() throws Exception {
		Class.forName(ComBleWrapper.class.getName()); // loaded before Unity's activity is set
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		GSensorController.prepareAndroid(true);
		// from Unity's own thread, the data type right after init
		Executors.newSingleThreadExecutor().submit(() -> {
			ComBleWrapper.InitGSensor();
			ComBleWrapper.onsetGSensorData(1);
		}).get();
		GSensorController.idle();
		// Discards the messages from init.
		newMessages();

		// scan: each named device once, and the countdown
		ComBleWrapper.onUnityStartScan();
		GSensorController gun = new GSensorController("00:11:22:33:44:01", "GSensor");
		// An unnamed device gives no name event, and a second appearance of a device gives none
		// either.
		new GSensorController("00:11:22:33:44:02", null);
		new GSensorController("00:11:22:33:44:03", "Other");
		gun.appear();
		// The countdown runs on its own thread, so this polls for up to five seconds until 299
		// arrives.
		for (int i = 0; i < 50 && !GSensorController.unityMessages().contains("OnCONNECTNotificationEvent(299)"); i++) {
			Thread.sleep(100);
		}
		assertTrue(GSensorController.unityMessages().contains("OnCONNECTNotificationEvent(299)"));
		assertEquals(List.of("OnCONNECTNotificationEvent(unity Plugin  Search your Bluetooth !!!!)",
				"OnRceiveDeviceNameEvent(GSensor | 00:11:22:33:44:01)",
				"OnRceiveDeviceNameEvent(Other | 00:11:22:33:44:03)"), newMessages());

		// stop scan before any connect: the scan goes on
		ComBleWrapper.onUnityStopScan();
		assertFalse(GSensorController.scanCallbacks().isEmpty());

		// connect
		ComBleWrapper.onChoseToConnectDevice(0);
		gun.accept();
		assertEquals(List.of("OnCONNECTNotificationEvent(eBleState_Connecting)",
				"OnCONNECTNotificationEvent(eBleState_Connected)"), newMessages());
		assertTrue(GSensorController.scanCallbacks().isEmpty()); // a ready device ends the timed scan

		// samples: x = 0x123, y = -0x123, z = 0x7FF in each mode
		int[] frame = {0x5A, 0x01, 0x01, 0x23, 0x0E, 0xDD, 0x07, 0xFF, 0x00, 0x64};
		ComBleWrapper.onsetGSensorData(1);
		gun.send(frame);
		ComBleWrapper.onsetGSensorData(2);
		gun.send(frame);
		ComBleWrapper.onsetGSensorData(3);
		gun.send(frame);
		assertEquals(List.of("OnXDegreeEvent(291,-291,2047)", "OnXDegreeEvent(18,-19,127)",
				"OnXDegreeEvent(5A0101230EDD07FF0064)"), newMessages());

		// keys: key 1 pressed, unchanged, released; key 5 pressed
		ComBleWrapper.onsetGSensorData(1);
		newMessages();
		gun.send(0x5A, 0x01, 0, 0, 0, 0, 0, 0, 0x01, 0x64);
		gun.send(0x5A, 0x01, 0, 0, 0, 0, 0, 0, 0x01, 0x64);
		gun.send(0x5A, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0x64);
		assertEquals(List.of("OnXDegreeEvent(0,0,0)", "OnKey1ButtonEvent(1)", "OnXDegreeEvent(0,0,0)",
				"OnXDegreeEvent(0,0,0)", "OnKey1ButtonEvent(0)", "OnKey5ButtonEvent(1)"), newMessages());

		// vibration
		ComBleWrapper.onUnityColiderEngine(true);
		// On writes A5 01 FF and off writes 00.
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x01, (byte) 0xFF}, gun.written());
		ComBleWrapper.onUnityColiderEngine(false);
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x01, 0x00}, gun.written());

		// stop scan after a connect: scan stopped, device closed
		ComBleWrapper.onUnityStopScan();
		GSensorController.idle();
		assertTrue(GSensorController.scanCallbacks().isEmpty());
		assertTrue(gun.shadowGatt().isClosed());
		newMessages(); // the last FFF1 value, read as notification is turned off

		// a lost link
		gun.dropLink(8);
		// A dropped link still reports Disconnect after stopping.
		assertEquals(List.of("OnCONNECTNotificationEvent(eBleState_Disconnect)"), newMessages());
	}
}

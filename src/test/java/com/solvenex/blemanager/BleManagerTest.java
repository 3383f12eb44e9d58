/*
 * Checks that BleManager.initBLEManager tells Unity whether Bluetooth is on.
 */
package com.solvenex.blemanager;

import static org.junit.Assert.assertEquals;

import com.pelsanix.ble.GSensorController;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

	@Test
	public void bluetoothOnAnswersYesAndOffAnswersNo() throws Exception {
		Class.forName(BleManager.class.getName()); // loaded before Unity's activity is set
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// The adapter is on for the first init and switched off before the second, so the Unity
		// messages must read Yes and then No, in that order.
		GSensorController.prepareAndroid(true);
		BleManager.initBLEManager();
		GSensorController.prepareAndroid(false);
		BleManager.initBLEManager();

		List<String> messages = GSensorController.unityMessages();
		assertEquals(List.of("OnCONNECTNotificationEvent(Yes)", "OnCONNECTNotificationEvent(No)"), messages);
	}
}

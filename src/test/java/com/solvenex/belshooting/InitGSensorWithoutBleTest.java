/*
 * Checks what ComBleWrapper.InitGSensor and BleWrapper do when the package manager reports no BLE
 * feature.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.pelsanix.ble.BleWrapper;
import com.pelsanix.ble.GSensorController;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitGSensorWithoutBleTest {

	@Test
	public void phoneWithoutBleWarnsAndTellsUnity() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// The feature is switched off after the activity is set up, so the activity exists as
		// UnityPlayer.currentActivity while BLE is missing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

		ComBleWrapper.InitGSensor();

		// The test expects exactly one Unity message, onBleInitFail, along with a warning dialog
		// that is showing.
		assertEquals(List.of("OnCONNECTNotificationEvent(onBleInitFail)"), GSensorController.unityMessages());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void wrapperWhoseInitFailedIsFreedWithoutError() {
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

		// Uses a null event listener; the test passes only if freeing a wrapper whose init failed
		// throws nothing.
		new BleWrapper(activity, null).freeBleWrapper();
	}
}

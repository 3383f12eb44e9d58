package com.pelsanix.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelsanix.ble.service.BluetoothLeService;
import com.pelsanix.ble.service.SampleGattAttributes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays Android's part (BLE feature, adapter, the service bound as the manifest declares it) and
 * the controller's part (scan result, GATT service 0xFFF0, FFF1 frames) under Robolectric.
 */
public class GSensorController {
	public final BluetoothDevice device;
	public BluetoothGatt gatt;
	public BluetoothGattCharacteristic fff1;

	/** The phone has BLE, Bluetooth is on or off, and bindService hands out BluetoothLeService. */
	public static BluetoothLeService prepareAndroid(boolean bluetoothOn) {
		Application app = RuntimeEnvironment.getApplication();
		// Without the BLE feature the wrapper's init fails.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// bindService for the BluetoothLeService component then returns this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
		return service;
	}

	/** Hands a scan result to every running LE scan; a null name is an unnamed device. */
	public GSensorController(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		appear();
	}

	public void appear() {
		for (BluetoothAdapter.LeScanCallback callback : scanCallbacks()) {
			// RSSI -40 and an empty scan record; the name comes from the device itself.
			callback.onLeScan(device, -40, new byte[0]);
		}
		// Runs whatever the callbacks posted to the main looper.
		idle();
	}

	public static List<BluetoothAdapter.LeScanCallback> scanCallbacks() {
		// A copy, so callers can iterate while scans stop.
		return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
	}

	/** Answers the phone's connectGatt: the link comes up and offers FFF0 and the given services. */
	public void accept(BluetoothGattService... extraServices) {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Each connectGatt adds a link, so the newest one is the live one.
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(
				BluetoothLeService.UUID_FFF0_CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		fff1 = new BluetoothGattCharacteristic(BluetoothLeService.UUID_FFF1_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		fff1.setValue(new byte[2]); // what a read answers before any frame
		// Without this descriptor the wrapper has nowhere to write the notification enable.
		fff1.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(fff1);
		service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_FFF2_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Services are added before the link comes up, so discovery after connecting finds them.
		shadowGatt().addDiscoverableService(service);
		for (BluetoothGattService extra : extraServices) {
			shadowGatt().addDiscoverableService(extra);
		}
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
	}

	/** Notifies a frame on FFF1. */
	@SuppressWarnings("deprecation")
	public void send(int... frame) {
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			// Ints let tests write 0xA5 without a cast; only the low byte is kept.
			bytes[i] = (byte) frame[i];
		}
		fff1.setValue(bytes);
		// The old two-argument callback takes its value from the characteristic, so setValue must
		// come first.
		shadowGatt().getGattCallback().onCharacteristicChanged(gatt, fff1);
		idle();
	}

	/** The last bytes that the phone wrote to the device. */
	public byte[] written() {
		// Descriptor writes count too, so after connecting this is the notification enable value.
		return shadowGatt().getLatestWrittenBytes();
	}

	public void dropLink(int status) {
		shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
		idle();
	}

	public ShadowBluetoothGatt shadowGatt() {
		return shadowOf(gatt);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages that reached Unity, as "method(text)". */
	public static List<String> unityMessages() {
		// Messages posted to the main looper are logged only after idling.
		idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Cuts "gameObject." from each log line, which assumes the object name has no dot.
			messages.add(item.msg.substring(item.msg.indexOf('.') + 1));
		}
		return messages;
	}
}

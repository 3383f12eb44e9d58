/*
 * Drives BleWrapper under Robolectric the way a library caller would. Setup binds
 * BluetoothLeService, builds the wrapper with a Recorder that turns each callback into one string
 * in events, starts a scan and lets one controller appear. Each test then connects, pushes frames
 * on FFF1 with send and checks events and the bytes last written to FFF2. events is cleared after
 * setup and after each connect, so every assertion sees only the step under test.
 */
package com.pelsanix.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pelsanix.ble.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BleWrapper as a library caller uses it, with the controller played by GSensorController. */
@RunWith(RobolectricTestRunner.class)
public class BleWrapperTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final List<String> events = new ArrayList<>();
	private Application app;
	private BluetoothLeService service;
	private BleWrapper wrapper;
	private GSensorController controller;

	@Before
	public void bindService() {
		app = RuntimeEnvironment.getApplication();
		// Turns on the BLE feature and the adapter, and makes bindService return this service; it
		// runs before the wrapper is built so that any bind the wrapper makes gets it.
		service = GSensorController.prepareAndroid(true);
		wrapper = new BleWrapper(app, new Recorder());
		GSensorController.idle();
		// The scan must be running before the controller is built, because its constructor hands
		// the scan result only to LE scan callbacks that are already registered.
		wrapper.startScan(0);
		controller = new GSensorController(ADDRESS, "GSensor");
		events.clear();
	}

	/**
	 * Connects to ADDRESS, lets the controller answer with FFF0 plus any extra services, then
	 * drops the connect events so the caller sees only its own.
	 */
	private void connect(BluetoothGattService... extraServices) {
		assertTrue(wrapper.connectBleDevice(ADDRESS));
		controller.accept(extraServices);
		events.clear();
	}

	@Test
	public void connectByAddress() {
		assertTrue(wrapper.connectBleDevice(ADDRESS));
		controller.accept();
		assertEquals(List.of("state eBleState_Connecting " + ADDRESS, "state eBleState_Connected " + ADDRESS), events);
	}

	@Test
	public void readMacAddress() {
		connect();
		assertTrue(wrapper.readMacAddress(ADDRESS));
		// The reply 5A 02 00 is followed by six address bytes, reported as signed bytes, so 0xF0
		// shows as -16 and the list reads [10, 11, 12, 13, 14, -16].
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x02}, controller.written());
		controller.send(0x5A, 0x02, 0x00, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0xF0);
		assertEquals(List.of("readMac " + ADDRESS + " true [10, 11, 12, 13, 14, -16]"), events);
	}

	@Test
	public void setMacAddressWritesSixBytesAndRefusesFewer() {
		connect();
		assertTrue(wrapper.setMacAddress(ADDRESS, new byte[] {1, 2, 3, 4, 5, 6}));
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x03, 1, 2, 3, 4, 5, 6}, controller.written());
		controller.send(0x5A, 0x03, 0x00);
		assertEquals(List.of("writeMac " + ADDRESS + " true"), events);

		// Five bytes are refused: the call returns false and written() still holds the earlier
		// eight-byte command, so nothing new reached the device.
		assertFalse(wrapper.setMacAddress(ADDRESS, new byte[] {9, 9, 9, 9, 9}));
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x03, 1, 2, 3, 4, 5, 6}, controller.written());
	}

	@Test
	public void setVibratesWritesTheAmplitude() {
		connect();
		assertTrue(wrapper.setVibrates(ADDRESS, (byte) 0x40));
		assertArrayEquals(new byte[] {(byte) 0xA5, 0x01, 0x40}, controller.written());
	}

	@Test
	@Config(shadows = OneRequestGatt.class)
	public void notificationIsTurnedOnThenFff1AndTheFirmwareVersionAreRead() {
		BluetoothGattService information = new BluetoothGattService(
				BluetoothLeService.UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(
				BluetoothLeService.UUID_FIRMWARE_REVISION_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		revision.setValue("V1.14");
		information.addCharacteristic(revision);
		connect(information);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, controller.written());
		OneRequestGatt link = (OneRequestGatt) controller.shadowGatt();
		// Each answerRead completes the single pending read, which lets the next request go out.
		link.answerRead(); // FFF1
		link.answerRead(); // the firmware revision
		assertEquals("V1.14", service.getVersion());
	}

	@Test
	public void freeBleWrapperStopsScanClosesAndUnregisters() {
		// After freeBleWrapper the test expects no LE scan callbacks, a closed GATT, and no
		// registered receivers or bound services left on the application.
		connect();
		wrapper.freeBleWrapper();
		assertTrue(GSensorController.scanCallbacks().isEmpty());
		assertTrue(controller.shadowGatt().isClosed());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void linkTestCountsGapsOverTheThreshold() throws Exception {
		connect();
		// 200 is the gap threshold in milliseconds; each 55 52 frame carries a three-byte sequence
		// number and is reported as gap, gaps over threshold, index, losses.
		wrapper.setTestTimes(200);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x01);
		// The 300 ms pause makes the second frame's gap exceed 200, so the over-threshold count
		// goes from 0 to 1; the third frame follows at once and leaves it at 1.
		Thread.sleep(300);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x02);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x03);
		assertEquals("test 0 0 1 0", events.get(0));
		assertTrue(events.get(1).matches("test \\d+ 1 2 0") && testGap(1) > 200);
		assertTrue(events.get(2).endsWith(" 1 3 0") && testGap(2) <= 200);
	}

	/**
	 * Reads the gap field, the second word of a "test" event.
	 */
	private int testGap(int event) {
		return Integer.parseInt(events.get(event).split(" ")[1]);
	}

	@Test
	public void linkTestSequenceRules() {
		connect();
		// a skipped number is a loss; a low byte of 0x80 or more is positive
		controller.send(0x55, 0x52, 0x00, 0x00, 0x7F);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x81);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x82);
		// the sequence wraps after 0xFFFFFF without a loss
		controller.send(0x55, 0x52, 0xFF, 0xFF, 0xFF);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x00);
		List<String> sequence = new ArrayList<>();
		for (String event : events) {
			// Cuts off "test" and the timing-dependent gap, so "test 0 0 127 0" becomes "0 127 0".
			sequence.add(event.substring(event.indexOf(' ', 5) + 1));
		}
		// 127 to 129 skips 128 and counts one loss; 130 to 16777215 counts one more, so losses
		// grow by one per skip whatever its size.
		assertEquals(List.of("0 127 0", "0 129 1", "0 130 1", "0 16777215 2", "0 0 2"), sequence);
	}

	@Test
	public void dataFromAnAddressNotInTheListIsDropped() {
		connect();
		// Status 8 drops the link; events is cleared again so the disconnect event does not count,
		// and the test expects frames sent afterwards to produce no callbacks.
		controller.dropLink(8);
		events.clear();
		controller.send(0x5A, 0x01, 0, 0, 0, 0, 0, 0, 0x01, 0x64);
		controller.send(0x55, 0x52, 0x00, 0x00, 0x01);
		assertEquals(List.of(), events);
	}

	/**
	 * OnGSensorInfoTwelve, onScanBleDev and onScaning record nothing, so scan results and
	 * twelve-bit samples never appear in events.
	 */
	private class Recorder implements BleWrapperEvent {
		public void onInitBleWrapperFail() {
			events.add("initFail");
		}
		public void OnGSensorInfo(String address, int x, int y, int z, int dataType, int battery) {
			events.add("sample " + address);
		}
		public void onGSensorRawData(String address, byte[] readData) {
			events.add("raw " + address);
		}
		public void OnGSensorInfoTwelve(String address, int x, int y, int z, int dataType, int battery) {
		}
		public void onKeyEevent(String address, int key0, int key1, int key2, int key3, int key4) {
			events.add("key " + address);
		}
		public void onBleDeviceState(BleWrapper.eBleState state, String address) {
			events.add("state " + state + " " + address);
		}
		public void onScanBleDev(String bleName, String bleAddress) {
		}
		public void onScaning(int iTimes) {
		}
		public void onReadMacState(String address, boolean bResult, byte[] macAddress) {
			events.add("readMac " + address + " " + bResult + " " + Arrays.toString(macAddress));
		}
		public void onWriteMacState(String address, boolean bDataResult) {
			events.add("writeMac " + address + " " + bDataResult);
		}
		public void onTestInfo(int subTimes, int timeCounts, int index, int indexCounts) {
			events.add("test " + subTimes + " " + timeCounts + " " + index + " " + indexCounts);
		}
	}
}

/*
 * Bound Android service that scans for Bluetooth LE devices, keeps each found device in
 * listBTDevice as a BLEObj, and connects to, reads and writes them through their GATT handles. A
 * scan adds each named, not yet listed device and broadcasts it; connectDevice opens a GATT whose
 * events go to mGattCallback, which starts service discovery, picks the FFF2 write type and
 * enables FFF1 notification through ReadData. Each completion starts the next request: descriptor
 * write, then FFF1 read, then firmware revision read. Results reach clients as broadcast intents
 * keyed by ADDRESS_DATA, and BLEObj.m_state tracks each device's progress. initialize must succeed
 * first, since scanning uses mBluetoothAdapter unchecked.
 */
package com.pelsanix.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getName();
	/* Bluetooth object */
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String m_strCurAddress = null;
	private int m_iConnecting = 0;

	/**
	 * Firmware revision text from the device information service, empty until a read succeeds; it
	 * is one field for all devices, so the last device read wins.
	 */
	private String m_strVersion = "";
	private BLEObj m_curObj = new BLEObj();
	public Handler mHandler = new Handler(); // handler to use the main thread.

	// known BLE devices
	public ArrayList<BLEObj> listBTDevice = new ArrayList<BLEObj>();

	/**
	 * Parsed once at class load from the SampleGattAttributes strings; FFF0 names the service
	 * holding FFF1, which this class reads and gets notifications from, and FFF2, which it writes.
	 */
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	public static final UUID UUID_FFF0_CHARACTERISTIC = UUID
			.fromString(SampleGattAttributes.FFF0_CHARACTERISTIC);
	public static final UUID UUID_FFF1_CHARACTERISTIC = UUID
			.fromString(SampleGattAttributes.FFF1_CHARACTERISTIC);
	public static final UUID UUID_FFF2_CHARACTERISTIC = UUID
			.fromString(SampleGattAttributes.FFF2_CHARACTERISTIC);
	public final static UUID UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC = UUID
			.fromString(SampleGattAttributes.DEVICE_INFORMATION_SERVICE);
	public final static UUID UUID_FIRMWARE_REVISION_CHARACTERISTIC = UUID
			.fromString(SampleGattAttributes.FIRMWARE_REVISION);

	/**
	 * Intent actions sent with sendBroadcast; all but ACTION_SCAN_DEV_TIMER carry the device
	 * address under ADDRESS_DATA.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.pelsanix.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.pelsanix.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.pelsanix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.pelsanix.bluetooth.le.ACTION_DATA_AVAILABLE";
	/**
	 * Extra keys of ACTION_DATA_AVAILABLE: READ_DATA holds an FFF1 value, WRITE_DATA an FFF2
	 * value.
	 */
	public final static String READ_DATA = "com.pelsanix.bluetooth.le.READ_DATA";
	public final static String WRITE_DATA = "com.pelsanix.bluetooth.le.WRITE_DATA";
	public final static String DEV_NAME_DATA = "DEV_NAME_DATA";
	public final static String ADDRESS_DATA = "ADDRESS_DATA";

	public final static String GET_ACK = "GET_ACK";
	public final static String AUTO_CONNECT = "AUTO_CONNECT";
	public final static String GET_VERSION = "GET_VERSION";

	public final static String NEXT_RECONNECT = "NEXT_RECONNECT";

	public final static String ACTION_SCAN_DEV_INFO = "com.pelsanix.bluetooth.le.ACTION_SCAN_DEV_INFO";
	public final static String ACTION_SCAN_DEV_TIMER = "com.pelsanix.bluetooth.le.ACTION_SCAN_DEV_TIMER";
	public final static String ACTION_GATT_CONNECTED_FAIL = "com.pelsanix.bluetooth.le.ACTION_GATT_CONNECTED_FAIL";
	/**
	 * Extra key of ACTION_SCAN_DEV_TIMER holding the seconds left in a timed scan, 0 when it ends.
	 */
	public final static String SCAN_COUNT = "SCAN_COUNT";

	// Implements callback methods for GATT events that the app cares about. For example,connection change
	// and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		// Only GATT_SUCCESS with STATE_CONNECTED keeps the connection open: it marks the item 1,
		// broadcasts ACTION_GATT_CONNECTED and asks for service discovery, whose result arrives in
		// onServicesDiscovered.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			
			String intentAction;
			Log.e(TAG, "onConnectionStateChange received: " + status + " newState = " + newState);
			
			// Status 0 is success; only then are CONNECTED and DISCONNECTED handled. Any other
			// status, or any other newState with status 0, falls through to the disconnection
			// below, which closes the gatt as well.
			switch (status) {
			case BluetoothGatt.GATT_SUCCESS:
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					intentAction = ACTION_GATT_CONNECTED;
					setListItemState(gatt.getDevice().getAddress(), 1);
					broadcastUpdate(intentAction, gatt.getDevice().getAddress());

					Log.e(TAG, "Connected to GATT server.");
					Log.e(TAG, "Attempting to start service discovery:"
							+ gatt.discoverServices());
					return;
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// close finds the BLEObj by this gatt handle and sets its handle to null, so
					// connectDevice later opens a fresh one.
					intentAction = ACTION_GATT_DISCONNECTED;
					// must close the gatt here!
					close(gatt);

					Log.e(TAG, "Disconnected from GATT server.");
					setListItemState(gatt.getDevice().getAddress(), -1);
					broadcastUpdate(intentAction, gatt.getDevice().getAddress());
					return;
				}
				Log.e(TAG, "newState=" + newState);
				break;
			case 1:
				Log.e(TAG, "GATT CONN L2C FAILURE");
				break;
			case 8:
				Log.e(TAG, "GATT CONN TIMEOUT");
				break;
			case 19:
				Log.e(TAG, "GATT CONN TERMINATE PEER USER");
				break;
			case 22:
				Log.e(TAG, "GATT CONN TERMINATE LOCAL HOST");
				break;
			case 34:
				Log.e(TAG, "GATT CONN LMP TIMEOUT");
				break;
			case 62:
				Log.e(TAG, "GATT CONN FAIL ESTABLISH");
				break;
			case 133:
				Log.e(TAG, "GATT ERROR");
				break;
			case 256:
				Log.e(TAG, "GATT CONN CANCEL ");
				break;
			default:
				Log.e(TAG, "UNKNOWN (" + status + ")");
				break;
			}

			// any other state or error is treated as a disconnection
			close(gatt);
			Log.e(TAG, "Disconnected from GATT server.");
			// The state is set by address, so it changes even when close found no item holding
			// this gatt.
			setListItemState(gatt.getDevice().getAddress(), -1);
			broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt.getDevice().getAddress());
		}

		// On success, finds FFF2 in FFF0 to choose the write mode, starts FFF1 notification
		// through ReadData, then marks the item 2 and broadcasts ACTION_GATT_SERVICES_DISCOVERED;
		// a missing service or characteristic returns with no broadcast.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "Service discovered " + status);
				BluetoothGattService gattService = gatt
						.getService(UUID_FFF0_CHARACTERISTIC);
				if (gattService == null) {
					Log.e(TAG, "service not found!");
					return;
				}
				BluetoothGattCharacteristic charf2 = gattService
						.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
				if (charf2 == null) {
					Log.e(TAG, "char not found!");
					return;
				}
				// The properties are compared with ==, so only a value of exactly
				// WRITE_NO_RESPONSE gives unacknowledged writes; for example WRITE_NO_RESPONSE
				// plus NOTIFY, 0x04 | 0x10 = 0x14, matches neither branch and sets m_bAck true.
				int charaProp = charf2.getProperties();
				// obj is null when this gatt is not the handle stored on a listed item; m_bAck is
				// then left as it was.
				BLEObj obj = getBleObjItem(gatt);
				if (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE == charaProp) {
					if (obj != null)
						obj.m_bAck = false;
				} else if (BluetoothGattCharacteristic.PROPERTY_WRITE == charaProp) {
					if (obj != null)
						obj.m_bAck = true;
				} else {
					if (obj != null)
						obj.m_bAck = true;
				}

				// Blocks this callback for 500 ms before ReadData issues the descriptor write.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (ReadData(gatt)) {
					// The item is matched by identity of its BluetoothDevice object (==) and then
					// by equals; an item holding a different instance for the same device is
					// skipped, and no broadcast follows.
					int nDevCount = listBTDevice.size();
					for (int i = 0; i < nDevCount; i++)
					{
						if (gatt.getDevice() == listBTDevice.get(i).m_BluetoothDevice) {
							obj = listBTDevice.get(i);
							if (obj.m_BluetoothDevice
									.equals(gatt.getDevice())) {
								obj.m_BluetoothGatt = gatt;
								// These are the values checkEvent reads: with the count at 0 it
								// disconnects the device at m_curAddress when it runs.
								m_connectCounts = 0 ;
								m_curAddress = gatt.getDevice().getAddress();
								setListItemState(obj.m_BluetoothDevice.getAddress(), 2);
								broadcastUpdate(
										ACTION_GATT_SERVICES_DISCOVERED, gatt
												.getDevice().getAddress());
								
								// A timed scan (mScanTimes > 0) ends once a device is ready;
								// stopScanBleDevice resets mScanTimes to 0 first, so the broadcast
								// SCAN_COUNT is 0. An unlimited scan (-1) keeps running.
								if (mScanTimes > 0) {
									stopScanBleDevice();
									broadcastUpdateScanTimer(mScanTimes);
								}
								return;
							}
						}
					}
					
				} else {
					Log.e(TAG, "ReadData failed.");
				}

			} else {
				Log.e(TAG, "onServicesDiscovered received: " + status);
			}
		}

		// Only a successful read updates the version or broadcasts, but the firmware read is
		// chained after any FFF1 read, failed or not.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (UUID_FIRMWARE_REVISION_CHARACTERISTIC.equals(characteristic.getUuid())) {
					m_strVersion = characteristic.getStringValue(0);
				}
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
			}
			// The stack takes one request at a time: the version is read once FFF1's read is done.
			if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid())) {
				readVersion(gatt);
			}
		}

		// Disabling writes DISABLE_NOTIFICATION_VALUE, which fails the equality test, so turning
		// notification off starts no read.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Notification is on, so the read that ReadData leaves to this point can go out.
			if (status == BluetoothGatt.GATT_SUCCESS && Arrays.equals(descriptor.getValue(),
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				readCharacteristic(gatt, descriptor.getCharacteristic());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// The broadcast carries the written FFF2 value under WRITE_DATA; a failed write is
			// only logged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
			} else {
				Log.e(TAG, "InWrite fail");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// FFF1 notifications arrive here and reach clients under READ_DATA.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
		}
	}; // end of gattcallback

	/**
	 * Sends action with the address, then blocks the caller 10 ms; when called from a GATT
	 * callback, that callback thread waits too.
	 */
	private void broadcastUpdate(final String action, final String strAddress) {
		Intent intent = new Intent(action);
		intent.putExtra(ADDRESS_DATA, strAddress);
		sendBroadcast(intent);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Announces one newly listed scan result; onLeScan calls it once per address added.
	 */
	private void broadcastUpdateScanDevInfo(final String strName,
			final String strAddress) {
		Intent intent = new Intent(ACTION_SCAN_DEV_INFO);
		intent.putExtra(DEV_NAME_DATA, strName);
		intent.putExtra(ADDRESS_DATA, strAddress);
		sendBroadcast(intent);
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the remaining scan seconds: each tick of ScanTimerTask, and once with 0 when a ready
	 * device ends a timed scan.
	 */
	private void broadcastUpdateScanTimer(int nTime) {
		Intent intent = new Intent(ACTION_SCAN_DEV_TIMER);
		intent.putExtra(SCAN_COUNT, nTime);
		sendBroadcast(intent);
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends nothing for a gatt no longer stored on a listed item, as after close set it to null. A
	 * characteristic that is neither FFF1 nor FFF2, such as the firmware revision, is broadcast
	 * with only the address.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic,
			BluetoothGatt gatt) {
		final Intent intent = new Intent(action);
		final byte[] data;
		BLEObj obj = getBleObjItem(gatt);
		if (obj == null) {
			return;
		}
		intent.putExtra(ADDRESS_DATA, obj.m_BluetoothDevice.getAddress());
		data = characteristic.getValue();
		if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid())) {
			intent.putExtra(READ_DATA, data);
		}
		if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid())) {
			intent.putExtra(WRITE_DATA, data);
		}
		sendBroadcast(intent);
	}

	/**
	 * Every client gets the same LocalBinder, and through it this same service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The scan is stopped only with an adapter, since stopScanBleDevice uses it unchecked;
	 * closeAll also returns early without one, leaving the list untouched.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// a running scan and its timer stop, and if any Gatt connects exist, they need to be closed...
		if (mBluetoothAdapter != null) {
			stopScanBleDevice();
		}
		closeAll();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Must succeed before scanning or connecting: the scan methods use mBluetoothAdapter with no
	 * null check, and disconnect, close and closeAll do nothing without it. The manager is fetched
	 * once, the adapter on every call.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through BluetoothManager.
		
		if (mBluetoothManager == null) {
			
			Log.e(TAG, "BluetoothLeService V 1.0.16");
			
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Runs StopReadData while the link is still up, then asks the stack to disconnect; the handle
	 * stays open, and the outcome arrives in onConnectionStateChange.
	 */
	private synchronized void disconnect(BluetoothGatt bluetoothGatt) {
		if (mBluetoothAdapter == null || bluetoothGatt == null) {
			Log.e(TAG, "disconnect fail bluetoothGatt not initialized");
			return;
		}

		BLEObj obj = getBleObjItem(bluetoothGatt);
		if (obj == null) {
			Log.e(TAG, "BLEObj is not found!");
			return;
		}

		Log.e(TAG, "Try Disconnecting");
		StopReadData(bluetoothGatt);
		bluetoothGatt.disconnect();
		obj.m_NotifyCharacteristic = null;
	}

	/**
	 * Returns early unless the gatt is the handle stored on a listed item; it then closes that
	 * handle and sets it to null, so a second call for the same gatt finds no item and does
	 * nothing. A null gatt, as from connectDevice on a fresh item, also returns early.
	 */
	public synchronized void close(BluetoothGatt bluetoothGatt) {
		if (mBluetoothAdapter == null || bluetoothGatt == null) {
			Log.e(TAG, "disconnect fail bluetoothGatt not initialized");
			return;
		}

		BLEObj obj = getBleObjItem(bluetoothGatt);
		if (obj == null) {
			Log.e(TAG, "BLEObj is not found!");
			return;
		}

		if (obj.m_BluetoothGatt == null) {
			return;
		}
		disconnect(obj.m_BluetoothGatt);
		// Gives the disconnect request 100 ms before the handle is closed.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		obj.m_BluetoothGatt.close();
		obj.m_BluetoothGatt = null;
	}

	/**
	 * Walks the list from the end, so removing the current item leaves the indexes still to visit
	 * unchanged; every item is closed and removed. Gatt events that come later find no item and
	 * send no data broadcasts.
	 */
	public synchronized void closeAll() {
		if (mBluetoothAdapter == null) {
			return;
		}

		BLEObj obj = null;
		for (int i = (listBTDevice.size() - 1); i >= 0; i--) {
			obj = listBTDevice.get(i);
			if (obj != null) {
				if (obj.m_BluetoothGatt != null) {
					disconnect(obj.m_BluetoothGatt);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					obj.m_BluetoothGatt.close();
					obj.m_BluetoothGatt = null;
				}
				listBTDevice.remove(obj);
			}
		}
		listBTDevice.clear();
	}

	/**
	 * Only queues the read; the value comes back in onCharacteristicRead. The stack's boolean
	 * result is not passed on.
	 */
	public void readCharacteristic(
			final BluetoothGatt bluetoothGatt,
			final BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "readCharacteristic BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Writes data to this gatt's own FFF2 object, not to the one passed in, which only has to
	 * carry the FFF2 UUID; any other UUID returns null with nothing written. Returns that FFF2
	 * object after a 30 ms pause, whether or not the stack accepted the write.
	 */
	public BluetoothGattCharacteristic writeCharacteristic(
			BluetoothGatt bluetoothGatt,
			final BluetoothGattCharacteristic characteristic, byte[] data) {
		BLEObj obj = null;

		if (bluetoothGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return null;
		}
		obj = getBleObjItem(bluetoothGatt);
		if (obj == null) {
			Log.w(TAG, "BLEObj not found!");
			return null;
		}

		BluetoothGattService gattService = bluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);
		if (gattService == null) {
			Log.e(TAG, "service not found!");
			return null;
		}
		BluetoothGattCharacteristic charf2 = gattService
				.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (charf2 == null) {
			Log.e(TAG, "char not found!");
			return null;
		}

		if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid())) {
			charf2.setValue(data);
			// m_bAck, set in onServicesDiscovered, chooses an acknowledged write, whose completion
			// comes to onCharacteristicWrite, or a write without response.
			if (obj.m_bAck)
				charf2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			else
				charf2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

			bluetoothGatt.writeCharacteristic(charf2);
		} else {
			return null;
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return charf2;
	}

	/**
	 * Same write as writeCharacteristic, then only checks that FFF1 exists: a null result can mean
	 * FFF1 is missing even though the write has gone out. No read is issued here.
	 */
	public BluetoothGattCharacteristic writeReadCharacteristic(
			BluetoothGatt bluetoothGatt,
			final BluetoothGattCharacteristic characteristic, byte[] data) {
		BLEObj obj = null;

		if (bluetoothGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return null;
		}
		obj = getBleObjItem(bluetoothGatt);
		if (obj == null) {
			Log.w(TAG, "BLEObj not found!");
			return null;
		}

		BluetoothGattService gattService = bluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);
		if (gattService == null) {
			Log.e(TAG, "service not found!");
			return null;
		}
		BluetoothGattCharacteristic charf2 = gattService
				.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (charf2 == null) {
			Log.e(TAG, "char not found!");
			return null;
		}

		if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid())) {
			charf2.setValue(data);
			if (obj.m_bAck)
				charf2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			else
				charf2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

			bluetoothGatt.writeCharacteristic(charf2);
		} else {
			return null;
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BluetoothGattCharacteristic charf1 = gattService
				.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
		if (charf1 == null) {
			Log.e(TAG, "char not found!");
			return null;
		}

		return charf2;
	}

	/**
	 * Switches local delivery on or off, then writes the client configuration descriptor for FFF1
	 * or the heart rate characteristic; for any other UUID only the local switch changes. The
	 * descriptor write completes in onDescriptorWrite.
	 */
	public void setCharacteristicNotification(BluetoothGatt bluetoothGatt,
			final BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothGattDescriptor descriptor;
		if (mBluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "setCharacteristicNotification BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid())) {
			descriptor = characteristic.getDescriptor(UUID
					.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			// This value is overwritten on the next line, so FFF1 is configured for notification,
			// not indication, or for neither when disabled.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			descriptor = characteristic.getDescriptor(UUID
					.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Checks FFF0 and FFF2 on this gatt, then hands the data to writeCharacteristic; true means
	 * the write was passed on, not that the device received it.
	 */
	public boolean WriteData(BluetoothGatt bluetoothGatt, byte[] data) {
		BLEObj obj = null;
		
		if (bluetoothGatt == null) {
			return false;
		} else {
			obj = getBleObjItem(bluetoothGatt);
			if (obj == null) {
				return false;
			}
		}
		
		BluetoothGattService gattService = bluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);

		if (gattService == null) {
			return false;
		}

		BluetoothGattCharacteristic charf2 = gattService
				.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (charf2 == null) {
			return false;
		}

		writeCharacteristic(bluetoothGatt, charf2, data);

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Like the gatt overload, but finds the item by exact, case-sensitive address and needs a live
	 * handle on it, that is, a connectDevice that succeeded with no close since.
	 */
	public boolean WriteData(String strAddress, byte[] data) {
		BLEObj obj = null;

		if (strAddress == null) {
			return false;
		} else {
			obj = getBleObjItem(strAddress);
			if (obj == null) {
				return false;
			}
		}

		if (obj.m_BluetoothGatt == null) {
			return false;
		}

		BluetoothGattService gattService = obj.m_BluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);

		if (gattService == null) {
			return false;
		}

		BluetoothGattCharacteristic charf2 = gattService
				.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (charf2 == null) {
			return false;
		}

		writeCharacteristic(obj.m_BluetoothGatt, charf2, data);

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns true once FFF2 exists, whatever writeReadCharacteristic returns.
	 */
	public boolean WriteReadData(BluetoothGatt bluetoothGatt, byte[] data) {
		BLEObj obj = null;
		if (bluetoothGatt == null) {
			return false;
		} else {
			obj = getBleObjItem(bluetoothGatt);
			if (obj == null) {
				return false;
			}
		}

		BluetoothGattService gattService = bluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);

		if (gattService == null) {
			return false;
		}

		BluetoothGattCharacteristic charf2 = gattService
				.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
		if (charf2 == null) {
			return false;
		}

		writeReadCharacteristic(bluetoothGatt, charf2, data);

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Called from onServicesDiscovered: drops an earlier notify characteristic, stores FFF1 as the
	 * item's notify characteristic and enables it. That descriptor write leads to
	 * onDescriptorWrite reading FFF1, then onCharacteristicRead reading the firmware revision, one
	 * request at a time. Returns true once FFF1 exists.
	 */
	public boolean ReadData(BluetoothGatt bluetoothGatt) {

		BLEObj obj = null;
		if (bluetoothGatt == null) {
			return false;
		} else {
			
			obj = getBleObjItem(bluetoothGatt);
			if (obj == null) {
				return false;
			}
		}

		BluetoothGattService gattService = bluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);
		if (gattService == null) {
			return false;
		}
		BluetoothGattCharacteristic charf1 = gattService
				.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
		if (charf1 == null) {
			return false;
		}
		int proper = charf1.getProperties();

		if ((proper | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			if (obj.m_NotifyCharacteristic != null) {
				setCharacteristicNotification(bluetoothGatt,
						obj.m_NotifyCharacteristic, false);
				obj.m_NotifyCharacteristic = null;
			}
			// FFF1 is read in onDescriptorWrite, once the descriptor write below is done: the
			// stack refuses a request while another is pending.
		}
		if ((proper | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			obj.m_NotifyCharacteristic = charf1;
			setCharacteristicNotification(bluetoothGatt, charf1, true);
		}

		return true;
	}

	/**
	 * Called from disconnect; it issues several FFF1 requests back to back and ends with
	 * notification set off, after which disconnect clears m_NotifyCharacteristic.
	 */
	public boolean StopReadData(BluetoothGatt bluetoothGatt) {

		BLEObj obj = null;
		if (bluetoothGatt == null) {
			return false;
		} else {
			obj = getBleObjItem(bluetoothGatt);
			if (obj == null) {
				return false;
			}
		}

		BluetoothGattService gattService = bluetoothGatt
				.getService(UUID_FFF0_CHARACTERISTIC);
		if (gattService == null) {
			return false;
		}
		BluetoothGattCharacteristic charf1 = gattService
				.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
		if (charf1 == null) {
			return false;
		}
		int proper = charf1.getProperties();

		if ((proper | BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			if (obj.m_NotifyCharacteristic != null) {
				setCharacteristicNotification(bluetoothGatt,
						obj.m_NotifyCharacteristic, false);
				obj.m_NotifyCharacteristic = null;
			}
			readCharacteristic(bluetoothGatt, charf1);
		}
		if ((proper | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			obj.m_NotifyCharacteristic = charf1;
			setCharacteristicNotification(bluetoothGatt, charf1, true);
		}

		setCharacteristicNotification(bluetoothGatt, charf1, false);
		return true;
	}

	/**
	 * Delay before checkEvent runs after startCheckTimer: 6000 ms, that is 6 s.
	 */
	private static final int CHECK_TIMER = 6000; // milliseconds
	/**
	 * Shared with checkEvent; onServicesDiscovered sets both for the device that just finished
	 * setup.
	 */
	private int m_connectCounts = 0;
	private String m_curAddress = "";

	/**
	 * removeCallbacks comes first, so repeated starts leave one pending check, 6 s after the last
	 * start.
	 */
	private void startCheckTimer() { //start timer
		checkHandler.removeCallbacks(checkEvent);
		checkHandler.postDelayed(checkEvent, CHECK_TIMER);
	}

	private void stopCheckTimer() { //stop timer
		checkHandler.removeCallbacks(checkEvent);
	}

	/**
	 * Handler() binds to the looper of the thread that builds the service, so checkEvent runs
	 * there.
	 */
	private Handler checkHandler = new Handler();
	private Runnable checkEvent = new Runnable() {
		// With m_connectCounts at 0 it disconnects the device at m_curAddress if that item still
		// has a handle; otherwise it marks that item 3. m_curAddress is cleared after either case.
		public void run() {
			BLEObj obj = null;
			if (m_connectCounts == 0) {
				obj = getBleObjItem(m_curAddress);
				if (obj != null) {
					if (obj.m_BluetoothGatt != null) {
						disconnect(obj.m_BluetoothGatt);
					}
				}
			} else {
				setListItemState(m_curAddress, 3);
			}
			m_curAddress = "";
		}
	};

	/**
	 * Created on demand by startScanTimer and discarded by stopScanTimer, since a cancelled
	 * java.util.Timer cannot take new tasks.
	 */
	private Timer scan_timer;
	/**
	 * Otherwise the seconds left in a timed scan, and 0 when none runs.
	 */
	private int mScanTimes = 0;  // -1: scan without time limit
	private void startScanTimer(){
		if(scan_timer == null){
			scan_timer = new Timer();
		}
		// First tick 1 s after the start, then one every second, on the Timer's own thread.
		scan_timer.schedule(new ScanTimerTask(), 1000, 1000);
	}
	
	/**
	 * Returns before touching mScanTimes when no timer exists, so stopping an unlimited scan
	 * leaves mScanTimes at -1.
	 */
	private void stopScanTimer(){
		if (scan_timer == null) {
			return ;
		}
		
		scan_timer.cancel();
		scan_timer = null;
		mScanTimes = 0;
	}
	
	/* BLE Scan */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Skips devices with no name and addresses already listed (compared ignoring case), so
		// each address is added and broadcast once until the list is cleared.
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			if (device.getName() == null) {
				return;
			}
			
			if (checkBluetoothDevice(device.getAddress())){
				return;
			}
			
			BLEObj obj = new BLEObj();
			obj.m_BluetoothDevice = device;
			listBTDevice.add(obj);
			
			broadcastUpdateScanDevInfo(device.getName(), device.getAddress());
		}
	};

	/**
	 * nTimes is a limit in seconds: 10 makes ScanTimerTask broadcast 9, 8, down to 1, then stop
	 * the scan and broadcast 0 at about 10 s. Zero or less scans until stopScanBleDevice. Any
	 * earlier timer is stopped first, so only one ticks.
	 */
	public void startScanBleDevice(int nTimes) {
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		
		if (nTimes > 0) {
			stopScanTimer();
			mScanTimes = nTimes ;
			startScanTimer();
		} else {
			stopScanTimer();
			mScanTimes = -1 ;
		}
	}

	/**
	 * Stops the scan and its timer; listed devices stay in the list.
	 */
	public void stopScanBleDevice() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		stopScanTimer();
	}

	/* BLE connection */
	public void ClearBTDeviceList() {
		listBTDevice.clear();
	}

	/**
	 * Returns the list itself, not a copy; onLeScan, closeAll and ClearBTDeviceList change it.
	 */
	public ArrayList<BLEObj> GetBTDeviceList() {
		return listBTDevice;
	}

	/**
	 * An empty address returns false, and a null one throws on isEmpty. Closes any earlier handle
	 * of the item, waits 100 ms, then opens a new GATT with autoConnect false; true only means the
	 * attempt started, and the outcome comes to mGattCallback.
	 */
	public boolean connectDevice(String strAddress) {
		if (strAddress.isEmpty())
			return false;

		BLEObj obj = getBleObjItem(strAddress);
		if (obj == null) {
			return false;
		}

		Log.e(TAG, "Before connecting device:" + obj.m_BluetoothDevice.getAddress());
		close(obj.m_BluetoothGatt);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//1. connect
		obj.m_BluetoothGatt = obj.m_BluetoothDevice.connectGatt(this, false, mGattCallback);
		// A null handle means connectGatt gave nothing back; the item is marked -1 and
		// ACTION_GATT_CONNECTED_FAIL is sent.
		if (obj.m_BluetoothGatt == null) {
			Log.e(TAG, "obj.m_BluetoothGatt not found!");
			setListItemState(obj.m_BluetoothDevice.getAddress(), -1);
			broadcastUpdate(ACTION_GATT_CONNECTED_FAIL, obj.m_BluetoothDevice.getAddress());
			return false;
		}

		return true;
	}

	/**
	 * nIndex is a position in listBTDevice, so it refers to a different device once items are
	 * added or removed.
	 */
	public boolean connectDevice(int nIndex) {
		BLEObj obj = getBleObjItem(nIndex);
		if (obj == null) {
			return false;
		}

		Log.e(TAG, "Before connecting device:" + obj.m_BluetoothDevice.getAddress());
		close(obj.m_BluetoothGatt);
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//1. connect
		obj.m_BluetoothGatt = obj.m_BluetoothDevice.connectGatt(this, false, mGattCallback);
		if (obj.m_BluetoothGatt == null) {
			Log.e(TAG, "obj.m_BluetoothGatt not found!");
			setListItemState(obj.m_BluetoothDevice.getAddress(), -1);
			broadcastUpdate(ACTION_GATT_CONNECTED_FAIL, obj.m_BluetoothDevice.getAddress());
			return false;
		}

		return true;
	}

	//only for inner use
	private boolean connectDevice(BluetoothDevice device) {
		// The item is found by BluetoothDevice equality, not by the address string.
		if (device == null)
			return false;

		BLEObj obj = getBleObjItem(device);
		if (obj == null) {
			return false;
		}

		Log.e(TAG, "Before connecting device:" + device.getAddress());
		close(obj.m_BluetoothGatt);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//1. connect
		obj.m_BluetoothGatt = device.connectGatt(this, false, mGattCallback);
		if (obj.m_BluetoothGatt == null) {
			Log.e(TAG, "obj.m_BluetoothGatt not found!");
			setListItemState(device.getAddress(), -1);
			broadcastUpdate(ACTION_GATT_CONNECTED_FAIL, device.getAddress());
			return false;
		}

		return true;
	}

	/**
	 * The last firmware revision read from any device, or empty before one.
	 */
	public String getVersion() {
		return m_strVersion;
	}

//------------------------------ inner method-----------------------------------------------------------
	private void readVersion(BluetoothGatt gatt){
		if (gatt == null) {
			return;
		}
		// search the device information service ==> read UUID_FIRMWARE_REVISION_CHARACTERISTIC
		BluetoothGattService gattService = gatt
				.getService(UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC);

		// A device without the device information service or the firmware revision characteristic
		// is skipped with no read, leaving the version unchanged.
		if (gattService != null) {
			BluetoothGattCharacteristic bgc = gattService
					.getCharacteristic(UUID_FIRMWARE_REVISION_CHARACTERISTIC);
			if (bgc != null) {
				readCharacteristic(gatt, bgc);
			}
		}
	}

//-------------------------------------------------------------------------------------------
	private BLEObj getBleObjItem(int nIndex) {
		// An index at or past the size gives null; a negative one reaches ArrayList.get, which
		// throws.
		if (listBTDevice == null) {
			return null;
		}

		if (nIndex >= listBTDevice.size()) {
			return null;
		}

		return listBTDevice.get(nIndex);
	}

	private BLEObj getBleObjItem(BluetoothDevice device) {
		if (device == null) {
			return null;
		}

		if (listBTDevice == null) {
			return null;
		}

		// BluetoothDevice.equals compares the device addresses.
		BLEObj obj = null;
		for (int index = 0; index < listBTDevice.size(); index++) {
			obj = listBTDevice.get(index);
			if (obj == null) {
				continue;
			}

			if (obj.m_BluetoothDevice == null) {
				continue;
			}

			if (obj.m_BluetoothDevice.equals(device)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * The address match here is exact and case-sensitive, unlike setListItemState, removeListItem
	 * and checkBluetoothDevice, which ignore case. A null address matches nothing.
	 */
	public BLEObj getBleObjItem(String strAddress) {
		if (listBTDevice == null) {
			return null;
		}

		BLEObj obj = null;
		for (int index = 0; index < listBTDevice.size(); index++) {
			obj = listBTDevice.get(index);
			if (obj == null) {
				continue;
			}

			if (obj.m_BluetoothDevice == null) {
				continue;
			}

			if (obj.m_BluetoothDevice.getAddress().equals(strAddress)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Matches the handle stored on an item; close sets handles to null, so events from a closed
	 * gatt find no item.
	 */
	public BLEObj getBleObjItem(BluetoothGatt bGatt) {
		if (listBTDevice == null) {
			return null;
		}

		if (bGatt == null) {
			return null;
		}

		BLEObj obj = null;
		for (int index = 0; index < listBTDevice.size(); index++) {
			obj = listBTDevice.get(index);
			if (obj == null) {
				continue;
			}

			if (obj.m_BluetoothGatt == null) {
				continue;
			}

			if (obj.m_BluetoothGatt.equals(bGatt)) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Removes the first item with the address, ignoring case; the break ends the loop right after
	 * the removal, before the shifted indexes are walked.
	 */
	private void removeListItem(String strAddress) {
		if (listBTDevice == null) {
			return;
		}

		BLEObj obj = null;
		for (int index = 0; index < listBTDevice.size(); index++) {
			obj = listBTDevice.get(index);

			if (obj == null) {
				continue;
			}

			if (obj.m_BluetoothDevice == null) {
				continue;
			}

			if (obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress)) {
				listBTDevice.remove(obj);
				break;
			}
		}
	}

	/**
	 * Sets m_state on the first matching item: this class uses 1 on connect, 2 after service
	 * setup, 3 from checkEvent, and -1 on disconnect or a failed connect. Returns false when no
	 * item has the address.
	 */
	private boolean setListItemState(String strAddress, int state) {
		if (listBTDevice == null) {
			return false;
		}

		BLEObj obj = null;
		for (int index = 0; index < listBTDevice.size(); index++) {
			obj = listBTDevice.get(index);

			if (obj == null) {
				continue;
			}

			if (obj.m_BluetoothDevice == null) {
				continue;
			}

			if (obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress)) {
				obj.m_state = state;
				return true;
			}
		}
		return false;
	}

	/**
	 * onLeScan uses it to keep each address in the list once, comparing addresses without regard
	 * to case.
	 */
	private boolean checkBluetoothDevice(String strAddress) {
		if (listBTDevice == null) {
			return false;
		}

		BLEObj obj = null;
		for (int index = 0; index < listBTDevice.size(); index++) {
			obj = listBTDevice.get(index);
			if (obj.m_BluetoothDevice == null) {
				continue;
			}

			if (obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Runs on the Timer thread once a second and counts mScanTimes down; at 0 or below it stops
	 * the scan, which also cancels this timer and resets the count, then broadcasts 0.
	 */
	class ScanTimerTask extends TimerTask {

		@Override
		public void run() {
			mScanTimes--;
			
			if (mScanTimes <= 0) {
				stopScanBleDevice();
				stopScanTimer();
				mScanTimes = 0;
				broadcastUpdateScanTimer(mScanTimes);					
			} else {
				broadcastUpdateScanTimer(mScanTimes);			
			}
		}
	}
	
}

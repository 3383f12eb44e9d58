package com.pelsanix.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A link that, like Android's stack, takes one request at a time: a read stays pending until
 * answerRead(), and meanwhile another read or a descriptor write is refused.
 */
@Implements(BluetoothGatt.class)
public class OneRequestGatt extends ShadowBluetoothGatt {
	private BluetoothGattCharacteristic pendingRead;

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (pendingRead != null) {
			// A second read while one is pending is refused with false.
			return false;
		}
		pendingRead = characteristic;
		return true;
	}

	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		// A descriptor write is refused while a read is pending.
		return pendingRead == null && super.writeDescriptor(descriptor);
	}

	public void answerRead() {
		BluetoothGattCharacteristic read = pendingRead;
		// Cleared before answering, because the answer's callback may issue the next read, which
		// would otherwise be refused.
		pendingRead = null;
		super.readCharacteristic(read);
	}
}

/*
 * Holds the handles for one BLE device connection: the device, its GATT client, and the write,
 * read and notify characteristics, plus an integer state and an acknowledgement flag. clear() puts
 * every field back to the same empty values the constructor sets, so one instance can be reused.
 */
package com.pelsanix.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BLEObj {
	public BluetoothDevice m_BluetoothDevice;  
	public BluetoothGatt m_BluetoothGatt;
	public BluetoothGattCharacteristic  m_WriteCharacteristic;
	public BluetoothGattCharacteristic  m_ReadCharacteristic;
	public BluetoothGattCharacteristic  m_NotifyCharacteristic;
	public int 	m_state;
	public boolean m_bAck;
	
	public BLEObj()
	{
		m_BluetoothDevice = null;
		m_BluetoothGatt = null;
		m_WriteCharacteristic = null;
		m_ReadCharacteristic = null;
		m_NotifyCharacteristic = null;
		m_state = 0;
		
		m_bAck = false;
	}
	
	public void clear()
	{
		m_BluetoothDevice = null;
		m_BluetoothGatt = null;
		m_WriteCharacteristic = null;
		m_ReadCharacteristic = null;
		m_NotifyCharacteristic = null;
		m_state = 0;
		m_bAck = false;
	}
}

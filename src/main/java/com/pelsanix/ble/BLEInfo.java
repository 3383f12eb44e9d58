package com.pelsanix.ble;

/**
 * One scanned device as BleWrapper lists it: its address, its name and its state (0 scanned,
 * 1 connect requested, 2 connected, 3 services discovered).
 */
public class BLEInfo {
	public String m_BleAddress;
	public String m_BleName;
	public int 	m_BleState;

	public BLEInfo()
	{
		// Starts with empty strings rather than null, in state 0, scanned.
		m_BleAddress = "";
		m_BleName = "";
		m_BleState = 0;
	}
}

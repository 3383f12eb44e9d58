/*
 * Bridges Unity scripts to a BleWrapper and sends its BLE events back to the Unity object
 * "GSensorPlugin#" through UnitySendMessage. InitGSensor must run first: it builds the single
 * wrapper on the UI thread and registers the callback. Later calls scan, connect, switch vibration
 * or choose a data mode, and most of them are posted to the UI thread. The callbacks write shared
 * static state (connected flag, last MAC, scanned list), which the control methods then read.
 * gDataMode decides which of three sensor callbacks forwards samples.
 */
package com.solvenex.belshooting;

import android.app.Activity;
import android.util.Log;

import com.pelsanix.ble.BleWrapper;
import com.pelsanix.ble.BleWrapper.eBleState;
import com.pelsanix.ble.BleWrapper.eDataType;
import com.pelsanix.ble.BleWrapperEvent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class ComBleWrapper extends UnityPlayerActivity{
	// Null when this class loads before Unity sets its activity, so the calls below read
	// UnityPlayer.currentActivity each time instead.
	public static final Activity sUnityActivity = UnityPlayer.currentActivity;
	/**
	 * Created once by initBleService; every control method dereferences it, so calling one before
	 * InitGSensor's runnable has run throws NullPointerException.
	 */
	private static BleWrapper mBleWrapper = null;
	/**
	 * Recorded on the Connecting and Connected states; onUnityColiderEngine sends vibration to
	 * this address.
	 */
	private static String mac_address = "";
	/**
	 * Written by onBleDeviceState; it silences onScaning and gates onUnityStopScan.
	 */
	private static boolean bConnected = false;
	private static boolean bSendOnOff = false;
	/**
	 * Holds "name | mac" strings in callback order; cleared at the start of each scan.
	 */
	private static List<String> mBleLists = new ArrayList<String>();
	
	private static void initBleService()
	{
		Log.d("BleMessageOuput", "OnAndroid initBleService() ");
		// Repeated InitGSensor calls keep the first wrapper and its callback.
		if(mBleWrapper != null)
			return;
		
		mBleWrapper = new BleWrapper(UnityPlayer.currentActivity, new BleWrapperEvent() {
			
			@Override
			public void onWriteMacState(String mac, boolean bstate) {
			}
			
			@Override
			public void onTestInfo(int subTimes, int timeCounts, int index, int indexCounts) {
			}
			
			@Override
			public void onScaning(int count) {
				// Once connected, scan progress counts are no longer sent to Unity.
				if (bConnected)
				{
					return;
				}
				
				{
					String strCount = Integer.toString(count);
					
					Log.d("BleMessageOuput", "OnAndroid onScaning "+ strCount + " " + gDataMode);
					UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strCount);
				}
			}
			
			@Override
			public void onScanBleDev(String dev_name, String macaddress) {
				// Each found device is appended, and only that newest entry is sent, e.g. "Gun |
				// AA:BB".
				mBleLists.add(dev_name + " | " + macaddress);
				
				UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnRceiveDeviceNameEvent", mBleLists.get(mBleLists.size() - 1));
			}
			
			@Override
			public void onReadMacState(String dev_mac, boolean isSuccess,
					byte[] rcv) {
			}
			
			@Override
			public void onInitBleWrapperFail() {
				Log.d("BleMessageOuput", "OnAndroid onBleInitFail ");
				UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "onBleInitFail");
			}
			
			@Override
			public void onKeyEevent(String macaddress, int key0, int key1,
					int key2, int key3, int key4) {
				// A key value below zero means no report, so nothing is sent; 0 sends "0" and any
				// other value sends "1", e.g. key2=2 sends OnKey3ButtonEvent "1".
				if(key0 > -1)
				{
					if(key0==0)
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey1ButtonEvent", "0");
					else
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey1ButtonEvent", "1");
				}
				if(key1 > -1)
				{
					if(key1==0)
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey2ButtonEvent", "0");
					else
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey2ButtonEvent", "1");
				}
				if(key2 > -1)
				{
					if(key2==0)
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey3ButtonEvent", "0");
					else
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey3ButtonEvent", "1");
				}
				if(key3 > -1)
				{
					if(key3==0)
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey4ButtonEvent", "0");
					else
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey4ButtonEvent", "1");
				}
				if(key4 > -1)
				{
					if(key4==0)
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey5ButtonEvent", "0");
					else
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey5ButtonEvent", "1");
				}
			}
			
			@Override
			public void OnGSensorInfoTwelve(String macaddress, int x, int y, int z,
					int dataType, int battery) {
				// Forwards only in mode 1, as "x,y,z", e.g. 5,-3,120 becomes "5,-3,120".
				if(gDataMode == 1)
				{
					String raw = String.format("%d,%d,%d", x,y,z);
					Log.d("BleMessageOuput", "OnAndroid OnGSensorInfoTwelve "+ raw + " " + gDataMode);
					UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", raw);
				}
			}
			
			@Override
			public void OnGSensorInfo(String macaddress, int x, int y, int z,
					int dataType, int battery) {
				String raw = String.format("%d,%d,%d", x,y,z);
				
				Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo "+ raw + " " + gDataMode);
				
				// Logs every sample but forwards only in mode 2.
				if(gDataMode == 2)
				{
					UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", raw);
				}
			}
			
			@Override
			public void onGSensorRawData(String mac, byte[] rawData) {
				char[] hexArray = "0123456789ABCDEF".toCharArray();
				
				char[] hexChars = new char[rawData.length * 2];
				for ( int j = 0; j < rawData.length; j++ ) {
			        // Masking makes the byte unsigned, so v>>>4 and v&0x0F index 0..15; byte 0xFF
			        // gives v=255, then 15 and 15, so "FF", while 0x0A gives "0A".
			        int v = rawData[j] & 0xFF;
			        hexChars[j * 2] = hexArray[v >>> 4];
			        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			    }
				String str = new String(hexChars);
				
				Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo onGSensorRawDat  "+ str);
				
				if(gDataMode == 3)
				{
					UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", str);
				}
			}
			
			@Override
			public void onBleDeviceState(eBleState state, String mac_addr) {
				String strMsg = "";
				switch (state) 
				{
				case eBleState_Disconnect:
					bConnected = false;
					strMsg = "eBleState_Disconnect";
					break;
				case eBleState_Connecting:
					mac_address = mac_addr;
					bConnected = false;
					strMsg = "eBleState_Connecting";
					break;
			 	case eBleState_Connected:
			 		mac_address = mac_addr;
			 		bConnected = true;
					strMsg = "eBleState_Connected";
					break;
			 	case eBleState_ConnectFail:
			 		bConnected = true;
					strMsg = "eBleState_ConnectFail";
					break;
				}
				
				// States not listed in the switch leave strMsg empty, so they are neither logged
				// nor sent.
				if (strMsg.isEmpty())
				{
					return;
				}
				
				Log.d("BleMessageOuput", "OnAndroid onBleDeviceState "+ strMsg + " " + gDataMode);
				
				UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strMsg);
			}
		});
		
		// Starts in twelve-bit mode, but gDataMode stays 0 until onsetGSensorData runs, so no
		// sample callback forwards data before then.
		mBleWrapper.setGSensorData(eDataType.eDataType_12bit);
		mBleWrapper.checkBluetoothEnable();
	}
	
	//init bluetooth service and gsensor data
	public static void InitGSensor()
	{
		Log.d("BleMessageOuput", "OnAndroid InitGSensor ");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				initBleService();
			}
		});
	}

	//search bluetooth
	public static void onUnityStartScan()
	{
		Log.d("BleMessageOuput", "OnAndroid onUnityStartScan() ");
		
		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "unity Plugin  Search your Bluetooth !!!!");
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Stopping the scan and closing devices before clearing the list keeps old results
				// out of the new scan's list.
				mBleWrapper.stopScan();
				mBleWrapper.closeCurDevices();
				
				mBleLists.clear();
				mBleWrapper.startScan(300);
			}
		});
	}
	
	//stop Scan
	public static void onUnityStopScan()
	{
		// Does nothing unless onBleDeviceState last marked the device as connected.
		if (!bConnected)
		{
			return;
		}
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				mBleWrapper.closeCurDevices();
				mBleWrapper.stopScan();
			}
		});
	}
	
	//turn vibration on or off for the connected device
	public static void onUnityColiderEngine(boolean bSendOnOff)
	{
		// The parameter shadows the static field, so the value is stored first; the runnable reads
		// the field when it runs, so a later call made before then changes what is sent.
		ComBleWrapper.bSendOnOff = bSendOnOff;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				mBleWrapper.setVibratesEx(mac_address, ComBleWrapper.bSendOnOff);
			}
		});
	}
	
	//connect to the chosen scanned device
	public static void onChoseToConnectDevice(int index)
	{
		Log.d("BleMessageOuput", "OnAndroid onChoseToConnectDevice " + index);
		
		// Runs on the calling thread rather than the UI thread, and passes the index straight to
		// the wrapper.
		mBleWrapper.connectBleDevice(index);
	}
	
	
	//modify gsensor data type 
	public static void onsetGSensorData(final int dataMode)
	{
		Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo  onsetGSensorData "+ dataMode);
		
		// Runs on the UI thread after InitGSensor's runnable, which creates the wrapper.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				gDataMode = dataMode;
				// Unknown modes fall back to mode 1, e.g. dataMode 7 sets gDataMode to 1 and the
				// 12-bit type.
				switch(dataMode)
				{
				case 1:
					mBleWrapper.setGSensorData(eDataType.eDataType_12bit);
					break;
				case 2:
					mBleWrapper.setGSensorData(eDataType.eDataType_8bit);
					break;
				case 3:
					mBleWrapper.setGSensorData(eDataType.eDataType_rawdata);
					break;
				default:
					gDataMode = 1;
					mBleWrapper.setGSensorData(eDataType.eDataType_12bit);
					break;
				}
			}
		});
	}
	
	/**
	 * Read by all three sensor callbacks; it stays 0 until onsetGSensorData runs, and 0 matches
	 * none of them.
	 */
	static int gDataMode;
}

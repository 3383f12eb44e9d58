/*
 * Callback interface through which BleWrapper reports init failure, scan results and timing,
 * connection changes, decoded sensor and key data, MAC read and write results, and packet test
 * statistics; most callbacks carry the device address.
 */
package com.pelsanix.ble;

public interface BleWrapperEvent {

	/**
	 * Called from the constructor's init path, or when the bound service fails to initialize.
	 */
	public void onInitBleWrapperFail();
	// GSensor的姿态激活返回数据
	public void OnGSensorInfo(String address, int x, int y, int z, int dataType,int battery);
	// GSensor的姿态原始数据
	public void onGSensorRawData(String address, byte[] readData);
	// GSensor的姿态激活返回数据(12位)
	public void OnGSensorInfoTwelve(String address, int x, int y, int z, int dataType,int battery);
	// 按键激活返回数据
	public void onKeyEevent(String address,int key0, int key1, int key2, int key3,int key4);
	// 连接状态返回数据
	public void onBleDeviceState(BleWrapper.eBleState state, String address);
	// 扫描设备返回数据
	public void onScanBleDev(String bleName, String bleAddress);
	// 扫描计时返回数据
	public void onScaning(int iTimes);
	// 读取Mac地址
	public void onReadMacState(String address, boolean bResult, byte [] macAddress);
	// 写Mac地址结果
	public void onWriteMacState(String address, boolean bDataResult);
	// 测试信息
	public void onTestInfo(int subTimes, int timeCounts, int index, int indexCounts);
}

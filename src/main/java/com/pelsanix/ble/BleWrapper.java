/*
 * Wraps a bound BluetoothLeService and a native decoder into one object that an app drives through
 * BleWrapperEvent callbacks. The constructor registers a receiver for the service's broadcasts and
 * binds the service. Scan, connect and write calls need the service object, which is only set
 * later by onServiceConnected. Scan broadcasts fill listBTDevice, and each entry's position is the
 * device index used by the service and the native decoder; GATT broadcasts update or remove
 * entries. Incoming data goes both to DecodeGSensorBuffer, which answers through the protected
 * On... callbacks, and to a counter of packet intervals and sequence gaps. freeBleWrapper tears
 * all of this down.
 */
package com.pelsanix.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelsanix.ble.service.BluetoothLeService;

import java.util.ArrayList;

public class BleWrapper {

	private static final String TAG = BleWrapper.class.getName();

	/**
	 * Selects the decoding mode. setGSensorData stores getVal in mGSensorData, which is passed as
	 * the type argument of each DecodeGSensorBuffer call; the default 0 matches eDataType_12bit.
	 */
	public static enum eDataType {
		eDataType_12bit(0),
		eDataType_8bit(1),
		eDataType_rawdata(2);

		private final int  val;

		private eDataType(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	};

	/**
	 * Reported through onBleDeviceState. These values are separate from the integers kept in
	 * BLEInfo.m_BleState, which the code sets to 1 on a connect request, 2 on GATT connect and 3
	 * on service discovery.
	 */
	public static enum eBleState {
		eBleState_Disconnect(-1),
		eBleState_Connecting(0),
		eBleState_ConnectFail(1),
		eBleState_Connected(2);

		private final int state;

		private eBleState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	};

	private ArrayList<BLEInfo> listBTDevice = new ArrayList<BLEInfo>();
	private Context mContext = null;
	private BluetoothAdapter mBluetoothAdapter  = null;
	private BleWrapperEvent mBleWrapperEvent    = null;
	private BluetoothLeService mBluetoothLeService = null;

	// 传给JNI解析的数据类型
	private int mGSensorData = 0;
	private int mConnected = 0;
	// True once init has bound the service; a failed init has already unregistered the receiver.
	private boolean mBound = false;

	static {
        // If the library fails to load, the error is only logged, so the object still constructs
        // and the first native call then throws UnsatisfiedLinkError.
        try {
            Log.e(TAG,"Trying to load AS.BleGSensorVR V1.14 ...");

            //加载C库
            System.loadLibrary("BleGSensorVR");
            Log.e(TAG,"Load AS.BleGSensorVR V1.14 ... OK !");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG,"Cannot load AS.BleGSensorVR V1.14 ..."+e.getMessage());
            e.printStackTrace();
        }
	}

	public BleWrapper(Context context,
					  BleWrapperEvent event) {
		Log.e(TAG,"Init BleWrapper-GSensorV1.8.6 ...");
		mContext = context;
		mBleWrapperEvent = event;

		// 注册广播接收处理函数
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 this flag keeps the receiver unexported, so broadcasts from other
			// apps do not reach it.
			mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before Android 13 such a receiver is open to every app: only a sender holding this
			// app's signature permission (declared in the manifest) reaches it.
			mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
					mContext.getPackageName() + ".permission.BLE_EVENTS", null);
		}
		// initBluetoothInform returns true as soon as bindService has been issued; the service
		// object itself arrives later through mServiceConnection.
		mBound = initBluetoothInform();
	}

	// 由JNI层回调,GSensor的姿态数值解析
	protected void OnGSensorInfo(int index,
								 int x,  int y,  int z,
								 int key0, int key1, int key2, int key3,
								 int dataType,
								 int key4,
								 int twelveX, int twelveY, int twelveZ,
								 int battery) {
		// index is the listBTDevice position that was given to DecodeGSensorBuffer, so it maps
		// back to the device address. Both the x/y/z values and the twelveX/Y/Z values are
		// forwarded on every packet, whatever dataType says.
		if (mBleWrapperEvent != null) {
			BLEInfo info = getBLEInfoByIndex(index);
			String addr = info.m_BleAddress;
			mBleWrapperEvent.OnGSensorInfo(addr, x, y, z, dataType, battery);
			// 12位数据
			mBleWrapperEvent.OnGSensorInfoTwelve(addr, twelveX, twelveY, twelveZ, dataType, battery);

			// A negative value in every key field means no key data came with this packet.
			if ((key0 >= 0 ) || (key1 >= 0) || (key2 >= 0) || (key3 >= 0) || (key4 >= 0)) {
				// 按键值
				mBleWrapperEvent.onKeyEevent(addr, key0, key1, key2, key3, key4);
			}
		}
	}

	// 由JNI层回调,GSensor的姿态数据
	protected void OnGSensorRawData(int index, byte[] rawData) {
		if (mBleWrapperEvent == null) {
			return;
		}

		BLEInfo info = getBLEInfoByIndex(index);
		String addr = info.m_BleAddress;
		// 原始数据直接交给上层处理
		mBleWrapperEvent.onGSensorRawData(addr, rawData);
	}

	// 由JNI层回调,写MAC地址回调
	protected void OnWriteMacAddress(int index, boolean result, byte[] raw) {
		if (mBleWrapperEvent != null) {
			BLEInfo info = getBLEInfoByIndex(index);
			String addr = info.m_BleAddress;
			mBleWrapperEvent.onWriteMacState(addr, result);
		}
	}

	// 由JNI层回调,读MAC地址回调
	protected void OnReadMacAddress(int index, boolean result, byte[] raw) {
		if (mBleWrapperEvent != null) {
			BLEInfo info = getBLEInfoByIndex(index);
			String addr = info.m_BleAddress;
			// raw goes to the listener unchanged here, while OnWriteMacAddress passes only the
			// result flag.
			mBleWrapperEvent.onReadMacState(addr, result, raw);
		}
	}

	public boolean connectBleDevice(int index) {
		// The index is a listBTDevice position. Unlike the address overload, this path leaves
		// m_BleState unchanged.
		if (index >= listBTDevice.size()) {
			return false;
		}

		return mBluetoothLeService.connectDevice(index);
	}

	public boolean connectBleDevice(String address) {
		if (address.isEmpty()) {
			return false;
		}

		for (int i=0;i<listBTDevice.size();i++) {
			// Addresses match case-insensitively, and the position of the first match is what the
			// service receives as the device index.
			if (listBTDevice.get(i).m_BleAddress.compareToIgnoreCase(address) == 0) {
				boolean bConnect = mBluetoothLeService.connectDevice(i);
				// 连接状态
				if (bConnect) {
					// State 1 marks a requested connection. clearBleList keeps entries above 0, so
					// this device survives the next scan.
					setBleState(address, 1);
				}
				return bConnect;
			}
		}

		return false;
	}

	private boolean setBleState(String address, int state) {
		for (int i=0;i<listBTDevice.size();i++) {
			BLEInfo info = listBTDevice.get(i);
			if (info.m_BleAddress.compareToIgnoreCase(address) == 0) {
				info.m_BleState = state;
				return true;
			}
		}

		return false;
	}

	public ArrayList<BLEInfo> getDevArrayList() {
		return listBTDevice;
	}

	private void clearBleList() {
		// Walks backwards so that removals don't shift entries not yet visited. Only entries with
		// m_BleState of 0 or below are removed, so requested, GATT-connected and discovered
		// devices stay; kept entries can still move to lower positions.
		for (int i=listBTDevice.size()-1;i>=0; i--) {
			BLEInfo info = listBTDevice.get(i);
			if (info != null && info.m_BleState <= 0) {
				listBTDevice.remove(info);
			}
		}
	}

	private boolean removeBleInfo(String address) {
		if (address.isEmpty()) {
			return false;
		}

		for (int i=0;i<listBTDevice.size();i++) {
			if (listBTDevice.get(i).m_BleAddress.compareToIgnoreCase(address) == 0) {
				listBTDevice.remove(i);
				return true;
			}
		}

		return false;
	}

	private int addBleInfo(String address, String name) {
		// Returns -1 for an address already in the list (matched case-insensitively), which makes
		// the receiver ignore repeated scan results. Otherwise it returns the new entry's
		// position.
		int index = getBleInfoByAddress(address);
		if (index >= 0) {
			return -1;
		}

		// 初始化蓝牙地址和蓝牙名字
		BLEInfo info = new BLEInfo();
		info.m_BleAddress = String.format("%s",address);
		// String.format with %s turns a null name into the text "null".
		info.m_BleName = String.format("%s",name);
		listBTDevice.add(info);

		return listBTDevice.size()-1;
	}

	private BLEInfo getBLEInfoByIndex(int index) {
		// Returns null when index is at or past the end of the list.
		if (listBTDevice.size() <= index) {
			return null;
		}

		return  listBTDevice.get(index);
	}

	private int getBleInfoByAddress(String address) {
		for (int i=0;i<listBTDevice.size();i++) {
			if (listBTDevice.get(i).m_BleAddress.compareToIgnoreCase(address) == 0) {
				return i;
			}
		}

		return -1;
	}

	private void unregisterBleWrapper() {
		mContext.unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * Stops the service before unbinding it and unregistering, so no late broadcast arrives during
	 * teardown.
	 */
	public void freeBleWrapper() {
		// 结束BLE服务
		freeBleService();
		if (mBound) {
			// Clearing mBound first makes any second freeBleWrapper call skip the unbind and the
			// unregister.
			mBound = false;
			// The unbind goes through the application context because initBluetoothInform bound
			// with it, and the two must match.
			mContext.getApplicationContext().unbindService(mServiceConnection);
			// 注销广播接收器
			unregisterBleWrapper();
		}
	}

	public void setGSensorData(eDataType type) {
		mGSensorData = type.getVal();
	}

	// 定义广播接收处理函数
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 处理连接消息广播
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				// 已连接，等待服务查找
				String strAddress = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
				// A GATT connection alone is reported as Connecting; Connected is sent only after
				// service discovery.
				setBleState(strAddress, 2);

				if (mBleWrapperEvent != null) {
					mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Connecting, strAddress);
				}
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				// 连接断开
				String strAddress = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
				// The entry is removed rather than marked, so every later position in listBTDevice
				// shifts down by one.
				removeBleInfo(strAddress);

				if (mBleWrapperEvent != null) {
					mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Disconnect, strAddress);
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

				// Service discovery resets the native decoder and the test counters before the
				// device is reported as usable, then blocks this thread for 10 ms.
				InitParam();
				initTestParam();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// 服务查找成功
				String strAddress = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
				setBleState(strAddress, 3);

				if (mBleWrapperEvent != null) {
					mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Connected, strAddress);
				}
			} else
				// 处理数据流量消息广播
				if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
					byte [] readBuf  = intent.getByteArrayExtra(BluetoothLeService.READ_DATA);
					byte [] writeBuf = intent.getByteArrayExtra(BluetoothLeService.WRITE_DATA);

					if (readBuf != null) {
						String strAddress = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
						// Packets from addresses not in listBTDevice are ignored, since the
						// decoder needs a list index.
						int index = getBleInfoByAddress(strAddress);
						if (index == -1) {
							return;
						}

						// JNI开始执行解析数据，解析结果通过JAVA回调返回
						DecodeGSensorBuffer(index, readBuf, readBuf.length, mGSensorData);
						analyseTestBuffer(readBuf);
					}
				}
				else if (BluetoothLeService.ACTION_GATT_CONNECTED_FAIL.equals(action)) {
					String strAddress = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
					// A missing address skips the removal, but the listener is still told of a
					// disconnect, possibly with a null address.
					if (strAddress != null) {
						removeBleInfo(strAddress);
					}
					if (mBleWrapperEvent != null) {
						mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Disconnect, strAddress);
					}

				} else
					// 处理扫描设备返回数据广播
					if (BluetoothLeService.ACTION_SCAN_DEV_INFO.equals(action)) {
						// 获得对应扫描返回的名字
						String strName = intent.getStringExtra(BluetoothLeService.DEV_NAME_DATA);
						// 获得对应扫描返回的地址
						String strAddress = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
						// 加进列表
						int index = addBleInfo(strAddress, strName);
						if (index == -1) {
							return;
						}

						if (mBleWrapperEvent != null) {
							mBleWrapperEvent.onScanBleDev(strName, strAddress);
						}
					} else
						// 处理扫描计时
						if (BluetoothLeService.ACTION_SCAN_DEV_TIMER.equals(action)) {
							// A missing count reads as -1. A count of 0 marks the end of the scan
							// and clears bScaning, so start_Scan can run again.
							int iCounts = intent.getIntExtra(BluetoothLeService.SCAN_COUNT, -1);
							if(iCounts==0)
							{
								bScaning = false;
							}
							if (mBleWrapperEvent != null) {
								mBleWrapperEvent.onScaning(iCounts);
							}
						}
		}
	};
	 
	/**
	 * Interval limit in milliseconds, changed by setTestTimes. The four counters below are reset
	 * by initTestParam on each service discovery.
	 */
	private int mTimesValue = 350;
	private long mCurTimes      = 0;
	private int  mCurTimesCounts = 0;
	private int  mCurIndex      = 0;
	private int  mCurIndexCounts = 0;
	private void initTestParam() {
		mCurTimes       = 0;
		mCurTimesCounts  = 0;
		mCurIndex       = 0;
		mCurIndexCounts  = 0;
	}

	// 统计测试数据包的间隔超时次数和丢包次数
	private void analyseTestBuffer(byte[] readBuf) {
		// Only packets whose first two bytes are 0x55 and 0x52 are counted. Example with the
		// default limit 350: packets at 1000 ms and 1400 ms give subTimes 400, which raises
		// mCurTimesCounts. The first packet after a reset finds mCurTimes at 0 and reports 0.
		if (readBuf[0] == 0x55 && readBuf[1] == 0x52) {
			long  curTime = System.currentTimeMillis();
			// 获得间隔时间
			int  subTimes = (int) (mCurTimes>0 ? (curTime - mCurTimes) : 0);
			mCurTimes = curTime;
			// 如果大于最大值，就累加
			if (subTimes > mTimesValue) {
				mCurTimesCounts ++; 
			}

			// 解析包序号
			int index = ((readBuf[2]<<16)&0xFF0000)|((readBuf[3]<<8)&0xFF00)|(readBuf[4]&0xFF);
			int offIndex = 0;
			// No gap is computed for the first packet after a reset, when mCurIndex is 0. Example:
			// previous 10 and current 13 give offIndex 3 > 1, so one more loss is counted; a gap
			// counts once however many packets are missing.
			if (mCurIndex > 0) {
				// 序号达到最大值后回绕
				if (mCurIndex == 0xFFFFFF) {
					mCurIndex = 0;
				}
				offIndex = index - mCurIndex;
			}
			mCurIndex = index;
			if (offIndex > 1) {
				mCurIndexCounts ++;
			}

			if (mBleWrapperEvent != null) {
				mBleWrapperEvent.onTestInfo(subTimes, mCurTimesCounts, mCurIndex, mCurIndexCounts);
			}
		}
	}

	private IntentFilter makeGattUpdateIntentFilter() {
		// Lists every action the receiver handles; an action left out here never reaches
		// onReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_SCAN_DEV_INFO);
		intentFilter.addAction(BluetoothLeService.ACTION_SCAN_DEV_TIMER);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED_FAIL);
		return intentFilter;
	}

	private void freeBleService() {
		// Does nothing before the service has connected.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.stopScanBleDevice();
			mBluetoothLeService.closeAll();
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is the service's in-process LocalBinder, so the service object is used
			// directly. When initialize fails, the failure is reported but mBluetoothLeService
			// stays set.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				if (mBleWrapperEvent != null) {
					mBleWrapperEvent.onInitBleWrapperFail();
				}
			}

		}

		public void onServiceDisconnected(ComponentName componentName) {
			// Once this is cleared, the scan and close calls return early until the service
			// reconnects.
			mBluetoothLeService = null;
		}
	};
	

	private boolean initBluetoothInform() {

		// Android 4.3(API level 18)以上才支持BLE
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The first two failure paths show a dialog. All three paths unregister the receiver,
			// notify the listener and return false.
			ShowFinishDialog("Only support Android version is 4.3 or above.");
			unregisterBleWrapper();
			Log.e(TAG,"Only support Android version is 4.3 or above.");
			if (mBleWrapperEvent != null) {
				mBleWrapperEvent.onInitBleWrapperFail();
			}
			return false;
		} else {
			// 检测当前设备是否支持BLE
			if (!mContext.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				ShowFinishDialog("This cell phone is not support BLE features.");
				unregisterBleWrapper();
				Log.e(TAG,"This cell phone is not support BLE features.");
				if (mBleWrapperEvent != null) {
					mBleWrapperEvent.onInitBleWrapperFail();
				}
				return false;
			} else {
				// 获得蓝牙适配器
				BluetoothManager manager = (BluetoothManager) mContext
						.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = manager.getAdapter();
				if (mBluetoothAdapter == null) {
					unregisterBleWrapper();
					Log.e(TAG,"mBluetoothAdapter == null .");
					if (mBleWrapperEvent != null) {
						mBleWrapperEvent.onInitBleWrapperFail();
					}
					return false;
				}

				// 绑定蓝牙服务
				Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
				gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// BIND_AUTO_CREATE creates the service if needed; the connection result arrives
				// asynchronously in mServiceConnection.
				mContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, 	Context.BIND_AUTO_CREATE);

				return true;
			}
		}
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	private AlertDialog.Builder dialog;

	private void ShowFinishDialog(String msg) {
		// The builder is kept in a field. The dialog shown cannot be cancelled, and its OK button
		// only closes it.
		dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle("Warning"); // 标题
		dialog.setMessage(msg);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setCancelable(false);// 设置对话框不能取消
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	public boolean androidScanRecord(byte[] bytes) {
		return true;
	}

	// JNI开始初始化
	protected native void InitParam();
	/**
	 * Results come back through the protected On... methods, carrying the same index.
	 */
	protected native void DecodeGSensorBuffer(int index, byte[]buffer, int len, int type);

	protected native byte[] getMacAddress();
	/**
	 * setVibrate, writeDevMacAddress and readDevMacAddress build the command bytes. A null result
	 * makes the calling method return false without writing anything.
	 */
	protected native byte[] setVibrate(int pW);

	protected native byte[] writeDevMacAddress(byte [] mac);
	protected native byte[] readDevMacAddress();

	public void checkBluetoothEnable() {
		if (!isBluetoothEnable()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// This flag lets startActivity work when mContext is not an Activity.
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(enableBtIntent);
		}
	}

	private boolean isBluetoothEnable() {
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) { //检测蓝牙开关
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Set by start_Scan, and cleared by stop_Scan or by a scan-timer count of 0.
	 */
	boolean bScaning = false;
	private boolean start_Scan(int scanTimer) {
		if (mBluetoothLeService == null) {
			return false;
		}

		// A call made while a scan is running returns true without restarting the scan or clearing
		// the list.
		if (bScaning) {
			return true;
		}

		bScaning = true;
		// 清空列表
		clearBleList();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 开始扫描BLE设备
		mBluetoothLeService.startScanBleDevice(scanTimer);
		mConnected = 0;
		return true;
	}
	
    private boolean stop_Scan() {
		if (mBluetoothLeService == null) {
			return false;
		}

		// 停止扫描设备
		mBluetoothLeService.stopScanBleDevice();
		bScaning = false;
		return true;
	}

	public boolean startScan(int scanTimer) {
		return start_Scan(scanTimer);
	}

	public boolean stopScan() {
		return stop_Scan();
	}

	public void closeCurDevices() {
		if (mBluetoothLeService == null) {
			return;
		}

		// 关闭并释放所有BLE连接
		mBluetoothLeService.closeAll();
	}

	public boolean setVibratesEx(String address, boolean bValue) {
		// true sends amplitude 0xFF and false sends 0x00, through the same native encoder as
		// setVibrates.
		int ampValue = bValue ? 0xFF : 0x00;
		byte [] outBuffer = setVibrate(ampValue);
		if (outBuffer == null) {
			return false;
		}
		// 发送振动指令
		return mBluetoothLeService.WriteData(address, outBuffer);
	}

	public boolean setVibrates(String address, byte ampValue) {
		// The byte is sign-extended to int, so (byte) 0xFF arrives at setVibrate as -1.
		byte [] outBuffer = setVibrate(ampValue);
		if (outBuffer == null) {
			return false;
		}

		// 发送振动指令
		return mBluetoothLeService.WriteData(address, outBuffer);
	}

	public boolean readMacAddress(String address) {
		byte [] outBuffer = readDevMacAddress();
		if (outBuffer == null) {
			return false;
		}

		return mBluetoothLeService.WriteData(address, outBuffer);
	}

	public boolean setMacAddress(String address, byte [] bytes) {
		// At least six bytes are required; a shorter array returns false before any native call.
		if (bytes.length < 6) {
			return false;
		}

		byte [] outBuffer = writeDevMacAddress(bytes);
		if (outBuffer == null) {
			return false;
		}

		return mBluetoothLeService.WriteData(address, outBuffer);
	}

	public void setTestTimes(int times) {
		// Takes effect on the next test packet; a smaller value counts more intervals as timeouts.
		mTimesValue = times;
	}
}

package com.solvenex.blemanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BleManager extends UnityPlayerActivity {
    /**
     * Captured once at class load, so it holds whatever UnityPlayer.currentActivity was then, which
     * is null when the class loads first; initBLEManager reads the current activity at each call.
     */
    public static final Activity sUnityActivity = UnityPlayer.currentActivity;

    // 블루투스 사용 가능 여부를 UI 스레드에서 확인하여 유니티로 전달합니다.
    public static void initBLEManager() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {//블루투스를 지원하지 않는 기기입니다.
                    Log.d("BleManager", "null");
                    // Unity gets the same "No" whether the device has no adapter or Bluetooth is
                    // off, so it cannot tell the two cases apart.
                    UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "No");
                    return;
                } else if (!mBluetoothAdapter.isEnabled()) {//블루투스가 꺼져 있습니다.
                    Log.d("BleManager", "No Enabled");
                    UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "No");
                    return;
                }

                Log.d("BleManager", "Yes Enabled");
                // Sent only when an adapter exists and is enabled.
                UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "Yes");
            }
        });
    }
}

/*
 * Keeps one VoicePlayer alive inside a started service, so other code can speak text through
 * getInstance().startBackgroudPlayBack. onCreate starts a HandlerThread, records the instance and
 * builds the player. onDestroy posts EVENT_QUIT to that thread, whose handler destroys the player
 * and quits the looper. The "voiceSpeechMode" preference gates playback unless the caller forces
 * it. The "gsmcc_finish" broadcast, which UploadImgService.quit also sends, stops the service.
 */
package com.norvitia.traffic.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.VoicePlayer;

/**
 * @description 语音播报助手，持有一个VoicePlayer用于连续播报。
 */
public class VoiceService extends Service
{
	private final String TAG = this.getClass().getSimpleName();

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	/**
	 * The only message ServiceHandler acts on; it logs and ignores any other what value.
	 */
	private static final int EVENT_QUIT = 1;
	
	// 语音播放器
	private VoicePlayer voicePlayer;
	private static VoiceService sInstance = null;
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (sInstance != null)
				sInstance.stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.v(TAG, "onCreate()");
		
		HandlerThread thread = new HandlerThread("VoiceService");
		
		thread.start();
		mServiceLooper = thread.getLooper();

		if (mServiceLooper == null)
			Log.e(TAG, "Creating Service error");
		else
		{
			
			mServiceHandler = new ServiceHandler(mServiceLooper);
			// Must be set before initPlayer runs, because initPlayer builds nothing while
			// sInstance is null.
			sInstance = this;
			
			// 初始化语音播放助手
			initPlayer();	
			
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("gsmcc_finish");
	     	registerReceiver(mFinishReceiver, mIntentFilter);
		}
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.v(TAG, "Destroying " + TAG);

		// The player teardown and the looper quit run later, on the service thread through the
		// handler, after this method returns.
		mServiceHandler.sendEmptyMessage(EVENT_QUIT);
		
		unregisterReceiver(mFinishReceiver);
		
		// Cleared at once, so getInstance returns null even while EVENT_QUIT is still queued.
		sInstance = null;		
	}

	/*
	 * 获取实例
	 */
	public static VoiceService getInstance()
	{
		return sInstance;
	}
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Log.v(TAG, "ServiceHandler Handling incoming message: " + msg);
			switch (msg.what)
			{
			case EVENT_QUIT:
				
				if(voicePlayer!=null){
					voicePlayer.destory();
					voicePlayer=null;						
					Log.d(TAG, "voicePlayer.destory()");
				}				
				
				// Quitting ends the HandlerThread, so it comes after the player is destroyed;
				// messages still queued are not handled.
				getLooper().quit();					
																	
				break;
				
			default:
				Log.w(TAG, "what=" + msg.what);
				break;
			}
		}
	}

	/**
	 * 按需初始化语音播报控制器。
	 */
	public void initPlayer()
	{
		// Creates the player at most once; a call while a player exists does nothing.
		if(sInstance!=null && voicePlayer==null){
			voicePlayer = new VoicePlayer(VoiceService.sInstance);	
			Log.d(TAG, "new VoicePlayer");
		}
	}

	/**
	 * 开始在后台播放语音文本
	 * @param context 程序上下文
	 * @param voiceContent 要播放的文本内容
	 * @return 是否成功
	 * @see 调用 VoicePlayer 模块播放语音
	 */
	public boolean startBackgroudPlayBack(Context context, String voiceContent)
	{
		// Same as the three-argument form with isPreoccupied false, so the preference alone
		// decides.
		return startBackgroudPlayBack(context, voiceContent, false);
	}
	
	/**
	 * 开始在后台播放语音文本
	 * @param context 程序上下文
	 * @param voiceContent 要播放的文本内容
	 * @param isPreoccupied 是否强制播放(忽略是否允许播报语音的设定)
	 * @return 是否成功
	 * @see 调用 VoicePlayer 模块播放语音
	 */	
	public boolean startBackgroudPlayBack(Context context, String voiceContent,
			boolean isPreoccupied)
	{
		boolean flag = false;
		if (VoiceService.sInstance != null)
		{
			if (voicePlayer != null)
			{
				// 1 is passed as the default for an unset preference; for example, a stored 0 with
				// isPreoccupied false speaks nothing and returns false.
				int menu_value = 1;
				menu_value = SharePreferencesSettings.getIntValue(context,
						"voiceSpeechMode", menu_value);

				if (isPreoccupied || menu_value == 1)
				{	
					voicePlayer.speekOutInBackground(voiceContent);
					flag = true;
					Log.d(TAG, "speekOutInBackground true");
				}
			}
		}
		
		if (!flag)
			Log.d(TAG, "speekOutInBackground false");
		
		return flag;
	}

	/**
	 * 停止播放语音文本
	 */	
	public void stopPlayBack()
	{
		// Does nothing when the service is not running or the player has been released.
		if (VoiceService.sInstance != null && voicePlayer != null)
		{

			voicePlayer.stop();
			Log.d(TAG, "voicePlayer.stop()");	
		}	
	}
}

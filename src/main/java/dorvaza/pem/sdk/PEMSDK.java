/*
 * Wraps the native PEMSDK library through JNI as a state machine for logging into a video server,
 * playing a device channel live or a local file, recording, and camera control. Calls must follow
 * the state order: init moves IDLE to INIT, login moves INIT to LOGIN, play moves LOGIN to PLAYING
 * and recordStart moves PLAYING to RECODEING, while stop, logout and release walk back down.
 * startPlayFile runs from INIT or LOGIN and remembers that state in mOldState. A call made in the
 * wrong state reports ERROR_WRONG_STATE through onError, which posts to handler so listeners run
 * on that handler's thread.
 */
package dorvaza.pem.sdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

public class PEMSDK {
	static {
		// A failed load is only printed; each native method then throws UnsatisfiedLinkError when
		// it is first called.
		try {
			System.loadLibrary("PEMSDK");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * The values are ordered so getCfg can test >= STATE_LOGIN: LOGIN 30, PLAYING 40 and RECODEING
	 * 41 pass, while IDLE 10, INIT 20 and FILEPLAYING 21 fail.
	 */
	public static final int STATE_IDLE = 10;
	public static final int STATE_INIT = 20;
	public static final int STATE_LOGIN = 30;
	public static final int STATE_PLAYING = 40;
	public static final int STATE_RECODEING = 41;
	public static final int STATE_FILEPLAYING = 21;
	public static final int STATE_ERROR = -9;

	/**
	 * Native return codes go straight to onError in the same int space, so a native result of 1
	 * takes the ERROR_STREAM_STOP completion path instead of the error path.
	 */
	public static final int ERROR_DISCONNECT = 0;
	public static final int ERROR_STREAM_STOP = 1;
	public static final int ERROR_TIMEOUT = 2;
	public static final int ERROR_WRONG_PARAMETER = -2;
	public static final int ERROR_WRONG_STATE = -3;

	public static final String PEM_SUFFIX = ".rcf";

	private OnErrorListener mErrorListener;
	private OnVideoSizeChangedListener mSizeChangedListener;
	private OnPreparedListener mPreparedListener;
	private OnCompletionListener mCompletionListener;
	private OnFrameUpdateListener mFrameUpdateListener;

	/**
	 * Holds INIT or LOGIN while a file plays, and is restored when file playback ends.
	 */
	private int mOldState;
	private int mLastError;

	/**
	 * 视频尺寸改变时触发的事件
	 */
	public static interface OnVideoSizeChangedListener {
		/**
		 * 该方法会通过异步消息调用，最快在调用{@link PEMSDK#play(String, String, boolean)}后、
		 * 播放过程中调用{@link dorvaza.pem.sdk.PEMSDK#stop()}前触发，且不保证此方法会被调.<br>
		 * <br>
		 * This method will be called asynchronously. It will fast get
		 * invoked after {@link PEMSDK#play(String, String, boolean)} and before
		 * {@link dorvaza.pem.sdk.PEMSDK#stop()}.
		 * 
		 * @param mp
		 *            触发事件的对象<br>
		 *            An instance of the PEMSDK.
		 * @param width
		 *            视频宽度<br>
		 *            Video width.
		 * @param height
		 *            视频高度<br>
		 *            Video height.
		 */
		public void onRectUpdate(PEMSDK mp, int width, int height);
	}

	/**
	 * Message codes for handler reuse the state values; STATE_INIT (20) carries size updates, with
	 * the width in arg1 and the height in arg2.
	 */
	private static final int ERROR = STATE_ERROR;
	private static final int PREPARED = STATE_LOGIN;
	private static final int COMPLETE = STATE_IDLE;
	private static final int PLAYING = STATE_PLAYING;

	/**
	 * Bound to the looper of the thread that constructs PEMSDK; each listener call routed through
	 * it runs there, and a message is dropped if its listener is null.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE:
				if (mCompletionListener != null)
					mCompletionListener.onCompletion(PEMSDK.this);
				break;
			case ERROR:
				if (mErrorListener != null)
					mErrorListener.onError(PEMSDK.this, msg.arg1, null);
				break;
			case PREPARED:
				if (mPreparedListener != null)
					mPreparedListener.onPrepared(PEMSDK.this);
				break;
			case PLAYING:
				if (mFrameUpdateListener != null)
					mFrameUpdateListener.onFrameUpdate(PEMSDK.this,
							(byte[]) msg.obj);
				break;
			case STATE_INIT:
				if (mSizeChangedListener != null)
					mSizeChangedListener.onRectUpdate(PEMSDK.this, msg.arg1,
							msg.arg2);
				break;
			}
		}
	};

	public static interface OnPreparedListener {
		/**
		 * Called when the SDK is ready for playback.
		 *
		 * @param mp
		 *            the PEMSDK that is ready for playback
		 */
		void onPrepared(PEMSDK mp);
	}

	/**
	 * 播放结束，数据传输过程中网络中断视为播放结束
	 */
	public static interface OnCompletionListener {
		/**
		 * Called when the end of a media source has been reached during
		 * playback.
		 *
		 * @param mp
		 *            the PEMSDK that reached the end of the stream
		 */
		void onCompletion(PEMSDK mp);
	}

	/**
	 * 播放错误曾发生
	 */
	public static interface OnErrorListener {
		/**
		 * @param mp
		 * @param code
		 *            错误码，错误码可到<a
		 *            href="PEMSDK.html#getLastError()">getLastError
		 *            ()</a>查看<br>
		 *            Error code,'ErrorCode' listed in
		 *            <a href="PEMSDK.html#getLastError()">getLastError()</a>.
		 * @param e
		 *            sdk返回的错误码经过映射后生成的异常<br>
		 *            error code to exception.
		 */
		void onError(PEMSDK mp, int code, Exception e);
	}

	/**
	 * Receives video frame data.
	 */
	public static interface OnFrameUpdateListener {
		void onFrameUpdate(PEMSDK mp, byte[] data);
	}

	private AudioTrack audioTrack = null;

	private long mLogId = 0;
	private long mRealId = 0;
	private long mFplayId = 0;
	/**
	 * Each constant carries the int that sendPTZCommand passes to tcsPTZCtorl. For the PARAM_
	 * entries, toInt gives -5, 5, 5 and 0, so ZOOM_OUT and SPEED share 5.
	 */
	public static enum PTZCommand {
		CMD_RIGHT(0),
		CMD_RIGHTUP(1),
		CMD_UP(2),
		CMD_LEFTUP(3),
		CMD_LEFT(4),
		CMD_LEFTDOWN(5),
		CMD_DOWN(6),
		CMD_RIGHTDOWN(7),
		CMD_SCAN(8),// 巡航
		CMD_HALT(9),// 停止
		CMD_IRIS(10),// 光圈大小
		CMD_ZOOM(11),// 镜头变倍
		CMD_FOCUS(12),// 镜头焦距
		CMD_VIEW(13),// 预置点控制命令
		CMD_SETVIEW(14),// 设置区域
		CMD_AUX(15),// 辅助功能
		CMD_WASH(16),// 清洗开
		CMD_WIPE(17),// 雨刷
		CMD_LIGHT(18),// 灯光
		CMD_POWER(19),// 开机
		CMD_FLASHBACK(20),// 快速返回
		CMD_DEVKEY(21),// 场键
		CMD_LOCKCAM(22),// 锁机
		CMD_UNLOCKCAM(23),// 解锁
		CMD_EXCLUSIVE(24),// 请求独占
		CMD_INCLUSIVE(25),// 解除独占
		CMD_GET_OPINFO(26),// 获取独占者信息
		CMD_CHANGE_MY_LEVEL(27),// 修改本用户优先级
		PARAM_DEFAULT_ZOOM_IN(-5),PARAM_DEFAULT_ZOOM_OUT(5), PARAM_DEFAULT_SPEED(5),PARAM_DEFAULT_STOP(0)
		;

		PTZCommand(int ni){
			nativeInt = ni;
		}
		final int nativeInt;
		public int toInt(){
			return nativeInt;
		}
	}

	/**
	 * STATE_PLAYING retries startAudio every 100 ms until it returns true; STATE_ERROR clears any
	 * queued STATE_ERROR messages and frees the track.
	 */
	private Handler audioHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATE_PLAYING:
				if (!startAudio()) {
					audioHandler.sendEmptyMessageDelayed(STATE_PLAYING, 100);
				}
				break;
			case STATE_ERROR:
				audioHandler.removeMessages(STATE_ERROR);
				releaseAudioTrack();
				break;
			}
		}

	};

	/**
	 * Releasing first keeps at most one track alive. The buffer is the minimum size for an 8000 Hz
	 * mono 16-bit stream, and if the track cannot start yet a retry is queued on audioHandler.
	 */
	private void creatNewAudioTrack() {
		releaseAudioTrack();
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(
						8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT),
				AudioTrack.MODE_STREAM);
		if(!startAudio())
			audioHandler.sendEmptyMessageDelayed(STATE_PLAYING, 100);
	}

	/**
	 * Starts only a track that is initialized and not already playing, then sets both channels to
	 * full volume; returns false for a null, uninitialized or already playing track.
	 */
	private boolean startAudio() {
		if (audioTrack != null
				&& audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
				&& audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.play();
			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
					AudioTrack.getMaxVolume());
			return true;
		}
		return false;
	}

	private void releaseAudioTrack() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	// 初始化SDK
	private native int tcsInit();

	private native int tcsLogin(String addr, short port, String username,
			String password);

	// 设置播放缓冲区 cacheTime 缓冲时间
	private native int tcsSetStreamBuf(int cacheTime);

	/**
	 * obj receives the current audioTrack, which is null if none was created.
	 */
	private native int tcsPlay(byte[] devName, byte[] chaName, Object obj);

	// 设置录像文件名
	private native int tcsRecordStart(String dir);

	// 停止录像
	private native int tcsRecordStop();

	private native int tcsStop();

	private native int tcsLogout();

	private native int tcsQuit();

	private native int tcsGetLastNetSpeed();

	private native int tcsGetTotalBytes();

	private native int tcsPTZCtorl(int cmd, int param);

	private native int tcspStopPlayFile();

	private native int tcsPlayFile(String filename, Object obj);

	private void setCfg(byte[] cfg) {
		config = cfg;
	}

	private native int tcsGetCfg();

	// 初始化SDK
	public void init() {
		// Acts only from IDLE; in any other state the call does nothing and reports no error.
		if (mCurrentState == STATE_IDLE) {
			int tmp = tcsInit();
			if (tmp == 0) {
				mCurrentState = STATE_INIT;
			} else {
				onError(tmp);
			}
		}
	}

	public void login(String addr, short port, String username, String password) {
		// Logging in again first logs out. From PLAYING or RECODEING the state is neither LOGIN
		// nor INIT, so ERROR_WRONG_STATE is reported.
		if (mCurrentState == STATE_LOGIN) {
			logout();
		}

		if (mCurrentState == STATE_INIT) {
			if (addr == null || username == null || password == null) {
				onError(ERROR_WRONG_PARAMETER);
				return;
			}
			int t = tcsLogin(addr, port, username, password);
			if (t == 0) {
				mCurrentState = STATE_LOGIN;
				// The prepared listener runs later on the handler's thread, after login has
				// returned.
				handler.sendEmptyMessage(PREPARED);
			} else {
				onError(t);
			}
		} else {
			onError(ERROR_WRONG_STATE);
		}
	}

	public void play(String devname, String chaname, boolean isSound) {
		// Only PLAYING is stopped first; from RECODEING the LOGIN check fails and
		// ERROR_WRONG_STATE is reported.
		if (mCurrentState == STATE_PLAYING) {
			stop();
		}
		if (mCurrentState == STATE_LOGIN) {
			if (devname == null || chaname == null) {
				onError(ERROR_WRONG_PARAMETER);
				return;
			}
			byte[] dev = null;
			byte[] cha = null;
			try {
				// The native side takes device and channel names as GB2312 bytes.
				dev = devname.getBytes("gb2312");
				cha = chaname.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				onError(ERROR_WRONG_PARAMETER);
				return;
			}
			if (isSound)
				creatNewAudioTrack();
			int t = tcsPlay(dev, cha, audioTrack);
			if (t == 0) {
				// If the track is already playing or absent, startAudio returns false and has no
				// effect.
				startAudio();
				mCurrentState = STATE_PLAYING;
			} else {
				releaseAudioTrack();
				onError(t);
			}

		} else {
			onError(ERROR_WRONG_STATE);
		}
	}

	public int getState() {
		return mCurrentState;
	}

	public void stop() {
		// recordStop first turns RECODEING back into PLAYING; without it, a recording session
		// would not match the PLAYING check below and the stream would stay up.
		recordStop();
		if (mCurrentState == STATE_PLAYING){
			mCurrentState = STATE_LOGIN;
			tcsStop();
			releaseAudioTrack();
		}
	}

	public void logout() {
		// stop drops PLAYING or RECODEING to LOGIN so that the logout branch can run.
		stop();
		if (mCurrentState == STATE_LOGIN) {
			int t = tcsLogout();
			if (t == 0) {
				mCurrentState = STATE_INIT;
			} else {
				onError(t);
			}
		}

	}

	public void release() {
		// Tears down in reverse order: file playback, then streaming and login, then the SDK. If
		// an earlier step fails, the state stays above INIT and tcsQuit is skipped. A failing
		// tcsQuit reports its code but still leaves the state IDLE.
		stopPlayFile();
		logout();
		if (mCurrentState == STATE_INIT) {
			int t = tcsQuit();
			if (t != 0) {
				onError(t);
			}
			mCurrentState = STATE_IDLE;
		}
	}

	public void reset() {
		// init runs only from IDLE, so if release could not reach IDLE, reinitialisation is
		// skipped.
		if (mCurrentState != STATE_IDLE) {
			release();
			init();
		}
	}

	/**
	 * @param cacheTime
	 *            缓冲时间
	 */
	public void setCacheTime(int cacheTime) {
		// No state check is made, and the native result is discarded.
		tcsSetStreamBuf(cacheTime);
	}

	public void startPlayFile(String filename, boolean isSound) {
		// The state left behind is saved in mOldState so that stopPlayFile, or a stream-stop
		// error, can return to it.
		if (mCurrentState == STATE_INIT || mCurrentState == STATE_LOGIN) {
			if (isSound)
				creatNewAudioTrack();
			int t = tcsPlayFile(filename, audioTrack);
			if (t != 0) {
				releaseAudioTrack();
				onError(t);
			} else {
				mOldState = mCurrentState;
				mCurrentState = STATE_FILEPLAYING;
			}
		} else {
			onError(ERROR_WRONG_STATE);
		}
	}

	public void stopPlayFile() {
		// If the native stop fails, the state stays FILEPLAYING and the track is kept.
		if (mCurrentState == STATE_FILEPLAYING) {
			int t = tcspStopPlayFile();
			if (t == 0) {
				mCurrentState = mOldState;
				releaseAudioTrack();
			} else {
				onError(t);
			}
		}
	}

	public void recordStart(String dir) {
		// Calling this again while already recording reports ERROR_WRONG_STATE.
		if (mCurrentState == STATE_PLAYING) {
			int t = tcsRecordStart(dir);
			if (t == 0) {
				mCurrentState = STATE_RECODEING;
			}else{
				onError(t);
			}
		}else{
			onError(ERROR_WRONG_STATE);
		}
	}

	public void recordStop() {
		// Outside RECODEING this does nothing, which lets stop call it unconditionally.
		if (mCurrentState == STATE_RECODEING) {
			int t = tcsRecordStop();
			if (t == 0)
				mCurrentState = STATE_PLAYING;
			else
				onError(t);
		}
	}

	/**
	 * Calls the listener directly on the calling thread, unlike the PLAYING message routed through
	 * handler.
	 */
	private void onFrameUpdate(byte[] buffer) {
		if (mFrameUpdateListener != null)
			mFrameUpdateListener.onFrameUpdate(PEMSDK.this, buffer);
	}

	public void setOnFrameUpdateListener(OnFrameUpdateListener listener) {
		mFrameUpdateListener = listener;
	}

	/**
	 * 设置播放完成的回调函数<br>
	 * 
	 * Set the callback function invoked when the playback is complete.
	 * 
	 * @param listener
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		mCompletionListener = listener;
	}

	/**
	 * 设置错误事件监听回调函数，也可到{@link #getLastError()}查看最新的错误号
	 * <br>
	 * 
	 * Set the error event listener callback function, you can also use
	 * {@link #getLastError()} to see the latest error number
	 * 
	 * @param listener
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		mErrorListener = listener;
	}

	/**
	 * 设置准备播放回调事件监听，播放状态为STATE_LOGIN<br>
	 * Set prepare event listeners, playback status to STATE_LOGIN
	 * 
	 * @param listener
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	/**
	 * 设置视频尺寸更新的回调函数<br>
	 * Callback function to set the video resolution update
	 * 
	 * @param listener
	 */
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
		mSizeChangedListener = listener;
	}

	private int mCurrentState = STATE_IDLE;

	private byte[] config;

	private void onRectUpdate(int width, int height) {
		if (mSizeChangedListener != null)
			mSizeChangedListener.onRectUpdate(PEMSDK.this, width, height);
	}

	/**
	 * 取为0时为没异常，取一次错误号会置为0
	 * 
	 * @return
	 */
	public int getLastError() {
		// Example: after onError(-3), the first call returns -3 and the next returns 0 until
		// another error arrives; a stream stop never sets this value.
		int error = mLastError;
		mLastError = 0;
		return error;
	}

	/**
	 * A stream stop counts as completion: file playback returns to mOldState, live playback or
	 * recording drops to LOGIN, and COMPLETE is posted. Any other code is posted as ERROR with the
	 * code in arg1 and stored for getLastError; the listener's exception argument is always null.
	 */
	private void onError(int error) {
		// Releases audio only when the stream stops.
		if (error == ERROR_STREAM_STOP) {
			releaseAudioTrack();
			if (mCurrentState == STATE_FILEPLAYING)
				mCurrentState = mOldState;
			if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_RECODEING)
				mCurrentState = STATE_LOGIN;
			handler.sendEmptyMessage(COMPLETE);
		} else {
			handler.obtainMessage(ERROR, error, 0).sendToTarget();
			mLastError = error;
		}
	}

	/**
	 * 云台控制,需要保证状态达到STATE_PLAYING.
	 */
	public void sendPTZCommand(PTZCommand cmd, int param) {
		// Outside PLAYING and RECODEING the command is dropped with no error posted, unlike
		// getNetSpeed and getTotalBytes.
		if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_RECODEING) {
			int t = tcsPTZCtorl(cmd.toInt(), param);
			if (t != 0)
				onError(t);
		}
		return;
	}

	/**
	 * 状态要>=PLAYING
	 * 
	 * @return netspeed 的单位是Byte
	 */
	public int getNetSpeed() {
		if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_RECODEING) {
			return tcsGetLastNetSpeed();
		}
		// Besides returning -1, this posts an error.
		onError(ERROR_WRONG_STATE);
		return -1;
	}


	/**
	 * 状态要>=PLAYING.<br>
	 *
	 * 单位为Byte
	 * 
	 * @return
	 */
	public int getTotalBytes() {
		if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_RECODEING) {
			return tcsGetTotalBytes();
		}
		onError(ERROR_WRONG_STATE);
		return -1;
	}

	/**
	 * 状态要>=LOGIN
	 * 
	 * @return config
	 */
	public byte[] getCfg() {
		// LOGIN, PLAYING and RECODEING pass by numeric order. config is cleared and tcsGetCfg
		// runs; the method then returns whatever config holds, which is null unless setCfg stored
		// a value during that call.
		if (mCurrentState >= STATE_LOGIN) {
			config = null;
			tcsGetCfg();
			return config;
		}
		onError(ERROR_WRONG_STATE);
		return null;
	}

	private boolean debug = false;

	public void debug(boolean value) {
		debug = value;
	}
}

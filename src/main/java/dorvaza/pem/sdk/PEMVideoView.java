package dorvaza.pem.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放PEM视频流的View<br>
 * <br>
 * It owns one PEMSDK, built with the view on the UI thread, so every SDK event comes back on that
 * thread. start() initializes the SDK and logs in with the PEMInfo given; once the SDK is prepared
 * the view plays the device's channel without sound. A frame is an RGB picture of the size given
 * by onRectUpdate (3 bytes a pixel: R, G, B, row by row); the view draws the latest one scaled to
 * fit, keeping its shape. The listeners set here hear every event after the view has used it.
 */
public class PEMVideoView extends View {
	private PEMSDK sdk;
	private PEMInfo info;

	private int videoWidth = 0;
	private int videoHeight = 0;
	private Bitmap frame;
	private int[] pixels;
	private boolean hasFrame = false;
	private Rect dst = new Rect();
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private PEMSDK.OnErrorListener mErrorListener;
	private PEMSDK.OnVideoSizeChangedListener mSizeChangedListener;
	private PEMSDK.OnPreparedListener mPreparedListener;
	private PEMSDK.OnCompletionListener mCompletionListener;
	private PEMSDK.OnFrameUpdateListener mFrameUpdateListener;

	public PEMVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sdk = new PEMSDK();
		sdk.setOnPreparedListener(new PEMSDK.OnPreparedListener() {
			@Override
			public void onPrepared(PEMSDK mp) {
				// A login from before the last stop() or start() is left alone.
				if (mp.getState() != PEMSDK.STATE_LOGIN) {
					return;
				}
				if (mPreparedListener != null) {
					mPreparedListener.onPrepared(mp);
				}
				if (mp.getState() == PEMSDK.STATE_LOGIN) {
					mp.play(info.devName, info.chaName, false);
				}
			}
		});
		sdk.setOnVideoSizeChangedListener(new PEMSDK.OnVideoSizeChangedListener() {
			@Override
			public void onRectUpdate(PEMSDK mp, int width, int height) {
				if (!isPlaying() || width <= 0 || height <= 0) {
					return;
				}
				if (frame == null || width != videoWidth || height != videoHeight) {
					videoWidth = width;
					videoHeight = height;
					frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					pixels = new int[width * height];
					hasFrame = false;
				}
				if (mSizeChangedListener != null) {
					mSizeChangedListener.onRectUpdate(mp, width, height);
				}
			}
		});
		sdk.setOnFrameUpdateListener(new PEMSDK.OnFrameUpdateListener() {
			@Override
			public void onFrameUpdate(PEMSDK mp, byte[] data) {
				// Frames still queued when playback stopped are dropped.
				if (!isPlaying()) {
					return;
				}
				drawFrame(data);
				if (mFrameUpdateListener != null) {
					mFrameUpdateListener.onFrameUpdate(mp, data);
				}
			}
		});
		sdk.setOnCompletionListener(new PEMSDK.OnCompletionListener() {
			@Override
			public void onCompletion(PEMSDK mp) {
				if (mCompletionListener != null) {
					mCompletionListener.onCompletion(mp);
				}
			}
		});
		sdk.setOnErrorListener(new PEMSDK.OnErrorListener() {
			@Override
			public void onError(PEMSDK mp, int code, Exception e) {
				if (mErrorListener != null) {
					mErrorListener.onError(mp, code, e);
				}
			}
		});
	}

	private boolean isPlaying() {
		return sdk.getState() == PEMSDK.STATE_PLAYING || sdk.getState() == PEMSDK.STATE_RECODEING;
	}

	/**
	 * @param cacheTime 缓冲时间（毫秒）
	 */
	public void setCacheTime(int cacheTime) {
		sdk.setCacheTime(cacheTime);
	}

	public void setVideoInfo(PEMInfo info) {
		this.info = info;
	}

	/**
	 * 用setVideoInfo给的信息登录并开始播放；正在播放时先停止
	 */
	public void start() {
		if (sdk.getState() != PEMSDK.STATE_IDLE) {
			sdk.release();
		}
		sdk.init();
		// A failed init has already reported its error.
		if (sdk.getState() == PEMSDK.STATE_INIT) {
			sdk.login(info.addr, info.port, info.userName, info.passWord);
		}
	}

	/**
	 * Stops playing and logs out, back to the state before start(), so start() can run again.
	 */
	public void stop() {
		sdk.release();
		hasFrame = false;
		invalidate();
	}

	public void setOnErrorListener(PEMSDK.OnErrorListener listener) {
		mErrorListener = listener;
	}

	public void setOnVideoSizeChangedListener(PEMSDK.OnVideoSizeChangedListener listener) {
		mSizeChangedListener = listener;
	}

	public void setOnPreparedListener(PEMSDK.OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	public void setOnCompletionListener(PEMSDK.OnCompletionListener listener) {
		mCompletionListener = listener;
	}

	public void setOnFrameUpdateListener(PEMSDK.OnFrameUpdateListener listener) {
		mFrameUpdateListener = listener;
	}

	/**
	 * A frame shorter than width x height x 3 bytes, or one before the size is known, is not drawn.
	 */
	private void drawFrame(byte[] data) {
		int count = videoWidth * videoHeight;
		if (frame == null || data == null || data.length < count * 3) {
			return;
		}
		for (int i = 0, j = 0; i < count; i++, j += 3) {
			pixels[i] = 0xff000000 | ((data[j] & 0xff) << 16) | ((data[j + 1] & 0xff) << 8) | (data[j + 2] & 0xff);
		}
		frame.setPixels(pixels, 0, videoWidth, 0, 0, videoWidth, videoHeight);
		hasFrame = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		if (!hasFrame) {
			return;
		}
		// Scaled to fit and centred, keeping the picture's shape.
		int width = getWidth();
		int height = getHeight();
		float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
		int w = (int) (videoWidth * scale);
		int h = (int) (videoHeight * scale);
		int left = (width - w) / 2;
		int top = (height - h) / 2;
		dst.set(left, top, left + w, top + h);
		canvas.drawBitmap(frame, null, dst, paint);
	}
}

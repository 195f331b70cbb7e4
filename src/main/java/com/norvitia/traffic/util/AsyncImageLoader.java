/*
 * Loads drawables from URLs on background threads and hands them to an ImageCallback, keeping
 * results in a soft-reference cache keyed by URL. loadDrawable returns a cached drawable at once;
 * otherwise it starts one thread per URL and returns null. That thread stores the result and posts
 * it through a Handler created on the calling thread. imgUrlList records requested URLs to block
 * duplicate threads, threadCache maps URLs to running threads, Destory interrupts those threads,
 * and the instance lock guards all three.
 */
package com.norvitia.traffic.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvitia.traffic.fusion.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * @Description 异步加载图像：后台开启子线程来加载图像，图像加载完之后通过回调返回。
 **/
public class AsyncImageLoader {
	private final String TAG = this.getClass().getSimpleName();
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private HashMap<String, Thread> threadCache = new HashMap<String, Thread>();
	/**
	 * A URL stays here after a successful load and leaves only when its cached drawable is found
	 * cleared.
	 */
	private ArrayList<String> imgUrlList = new ArrayList<String>();
	
	/**
	 * @param imageUrl 要加载的图片URL
	 * @param imageCallback 图片加载成功后回调调函数
	 * @return 如果图像已经在缓存中了则返回一个Drawable对象，否则返回一个null。
	 */
	public synchronized Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		Drawable drawable = null;
		
		// 过滤特殊URL
		if (Variable.SERVER_IMAGE_URL.equals(imageUrl))
			return null;		

		// A failed load is cached as a reference to null, so it reaches the else branch here and
		// the next call retries the URL.
		if (imageCache.containsKey(imageUrl)) {
			//从缓存中获取
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);

			if(softReference == null)
				return null;

			drawable = softReference.get();

			if (drawable != null) {
				return drawable;
			}else {
				// 如果已经被清除了，应该清除队列缓存
				// 因为image cache已经被回收了
				imageCache.remove(imageUrl);
				imgUrlList.remove(imageUrl);
				Log.v(TAG, "clean cache to ensure image reload");
			}
		}
		
		
		// A URL that is listed but not cached has a thread running for it, so null is returned and
		// that thread's callback delivers the image.
		if (imgUrlList.contains(imageUrl))
		{
			// 如果这个URL正在回调队列里，则不再重新申请新任务
			// 否则，就浪费资源了
			return null;		
		}
		else
			imgUrlList.add(imageUrl);

		// Created on the calling thread, so that thread needs a Looper, and imageLoaded runs there
		// rather than on the loader thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		// 从网络获取信息
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				// Tries the URL twice; if both attempts fail, the callback receives null.
				Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable == null) {
					Log.v(TAG, "loadDrawable fail...reload");
					drawable = loadImageFromUrl(imageUrl);// reload again
				}
				synchronized (AsyncImageLoader.this) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				Message message = handler.obtainMessage(0, drawable);
				
				// 随机延迟后再回调
				try {
					// Waits 0 to 2999 ms; an interrupt from Destory ends the wait early, but the
					// message is still sent.
					Thread.sleep(new Random().nextInt(3000));
				} catch (InterruptedException e) {

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				handler.sendMessage(message);
				synchronized (AsyncImageLoader.this) {
					threadCache.remove(imageUrl);
				}
			}
		};
		
		// Registered while the lock is held, so the thread's own synchronized remove cannot run
		// before this put.
		threadCache.put(imageUrl, loadThread);
		loadThread.start();
		
		return null;
	}

	/**
	 * Reads the URL's content as a stream and decodes it; any exception gives null, and the stream
	 * is closed whenever it was opened.
	 */
	public static Drawable loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;

		Drawable d = null;
		try {
			m = new URL(url);
			i = (InputStream) m.getContent();
			d = Drawable.createFromStream(i, "src");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (i != null) {
				try {
					i.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return d;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
	/**
	 * Returns without acting if either collection is empty; otherwise it interrupts the running
	 * thread of each listed URL and drops it from threadCache, leaving the image cache and the URL
	 * list unchanged.
	 */
	public synchronized void Destory() {
		
		// 把所有的线程都要杀干净
		if(threadCache==null || imgUrlList==null)
			return;

		if(threadCache.isEmpty() || imgUrlList.isEmpty())
			return;	

		// 才开始对自己的所有线程进行清理
		for( int i = 0; i < imgUrlList.size(); ++i)
		{	
			String img_url = imgUrlList.get(i);
			
			if(img_url==null)
				continue;

			if( threadCache.containsKey(img_url))
			{
				Thread td = threadCache.get(img_url);
				td.interrupt();
				threadCache.remove(img_url);				
			}
		}		
	}
}

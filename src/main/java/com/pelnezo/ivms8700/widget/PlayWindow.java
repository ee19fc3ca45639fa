/*
 * Holds the data and event wiring for one small playback window: its container views, camera,
 * device, channel, play state, zoom, selection and activity flags. The constructor hooks the
 * container's window layout so selection events go to the Callback given to setListener; an event
 * that arrives before setListener is called is dropped. setActionListener routes the refresh
 * button's clicks and the add-channel button's touches to a PlayItemCallback. setActive(true)
 * starts an idle check that reschedules itself every 5 seconds while updateActiveTime keeps being
 * called, and calls DeviceUtil.showStreamQuality once 5 seconds pass without it.
 */
package com.pelnezo.ivms8700.widget;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.live.LiveConfig;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.UIWindowParam;
import com.pelnezo.ivms8700.util.DeviceUtil;

import java.util.Calendar;

/**
 * 窗口类，构成每一个小播放窗口。</br>
 * 它持有播放窗口的数据以及对不同事件的响应。</br>
 * 
 * @see BaseDevice
 * @see BaseChannel
 */
public class PlayWindow {
	/**
	 *  
	 * 标签
	 */
	private final String tag = getClass().getSimpleName();

	public static boolean sEnabled = false;
	
	/**
	 * 时间操作实例，该类持有当前时间
	 */
	private final Calendar calendar = Calendar.getInstance();

	/**
	 * 播放窗口对应的预览项{@link PlayItemContainer}
	 */
	private PlayItemContainer container;

	/**
	 * 当前播放窗口的资源实体{@link Camera}
	 */
	private Camera camera;

	/**
	 * 播放窗口的当前状态
	 */
	private State state = State.IDLE;

	/**
	 * Starts as a fresh object, and getWindowParam returns this same instance, so callers can
	 * change it in place until setWindowParam replaces it.
	 */
	private UIWindowParam windowParam = new UIWindowParam();

	/**
	 * 放大倍数默认为1
	 */
	private Zoom zoom = Zoom.ONE;

	/**
	 * 是否选中
	 */
	private boolean selected = false;

	/**
	 * 上一次的窗口索引
	 */
	private int lastIndex = -1;

	/**
	 * 是否为激活状态
	 */
	private boolean active = false;

	/**
	 * 上一次激活时间
	 */
	private long lastActiveTime = 0L;

	/**
	 * 闲置超时检测任务是否正在执行
	 */
	private boolean timeoutPending = false;

	private boolean enabled = true;

	/**
	 * 播放索引
	 */
	private int playIndex = -1;

	private WindowLinearLayout.ViewSelectedListener viewSelectedListener;

	private Callback listener;
	private PlayItemCallback actionListener;

	/**
	 * 设备
	 */
	private BaseDevice device;

	/**
	 * 频道
	 */
	private BaseChannel channel;

	/**
	 * The int is read from LiveConfig.streamType when the window is built, so later changes to
	 * that static do not reach existing windows.
	 */
	private int defaultMode = LiveConfig.streamType;

	/**
	 * 构造方法，初始化数据以及设置{@link WindowLinearLayout.ViewSelectedListener}
	 */
	public PlayWindow(PlayItemContainer container) {
		this.container = container;
		viewSelectedListener = new WindowLinearLayout.ViewSelectedListener() {
			@Override
			public void onViewSelected(boolean selected) {
				// The listener is looked up when the event fires, so setListener may be called
				// after construction.
				if (listener != null) {
					listener.onSelected(PlayWindow.this, selected);
				}
			}
		};
		// The constructor dereferences the container and its window layout, so a null container or
		// layout throws here.
		this.container.getWindowLayout().setOnViewSelectedListener(
				viewSelectedListener);
	}

	public PlayItemContainer getContainer() {
		return container;
	}

	/**
	 * 设置当前播放窗口状态
	 * 
	 * @param state
	 */
	public synchronized void setState(State state) {
		this.state = state;
	}

	/**
	 * 获取当前播放窗口的状态
	 * 
	 * @return
	 */
	public synchronized State getState() {
		return state;
	}

	public UIWindowParam getWindowParam() {
		return windowParam;
	}

	public void setWindowParam(UIWindowParam windowParam) {
		this.windowParam = windowParam;
	}

	/**
	 * 设置播放窗口是否被选中
	 * 
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 判断播放窗口是否被选中
	 * 
	 * @return
	 */
	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * 获取播放窗口的配置的设备{@link BaseDevice}
	 * 
	 * @return
	 */
	public BaseDevice getDevice() {
		return device;
	}

	/**
	 * 配置播放窗口的设备配置{@link BaseDevice}
	 * 
	 * @param device
	 */
	public void setDevice(BaseDevice device) {
		this.device = device;
	}

	/**
	 * 获取播放窗口的配置的设备通道{@link BaseChannel}
	 * 
	 * @return
	 */
	public BaseChannel getChannel() {
		return channel;
	}

	/**
	 * 配置播放窗口的设备通道{@link BaseChannel}
	 * 
	 * @param channel
	 */
	public void setChannel(BaseChannel channel) {
		this.channel = channel;
	}

	/**
	 * 设置播放窗口是否为激活状态。如果设置激活且闲置检测未在执行，则延时执行闲置超时检测
	 * 
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
		// Only activation schedules work; setActive(false) just clears the flag, and a pending
		// check sees that and ends the chain on its next run.
		if (active) {
			updateActiveTime();
			// The pending flag keeps one check chain per window; repeated setActive(true) calls
			// only refresh the time instead of stacking parallel chains.
			if (!isTimeoutPending()) {
				setTimeoutPending(true);
				// new Handler() binds to the calling thread's Looper, so setActive(true) must run
				// on a thread that has one; later checks are posted on the application's handler.
				new Handler().postDelayed(new IdleCheckTask(), 5000);
			}
		}
	}

	/**
	 * 当前播放窗口是否为激活状态
	 * 
	 * @return
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * 刷新激活时间
	 */
	public void updateActiveTime() {
		this.lastActiveTime = System.currentTimeMillis();
	}

	/**
	 * 获取最近一次激活时间
	 * 
	 * @return
	 */
	public long getLastActiveTime() {
		return this.lastActiveTime;
	}

	/**
	 * 是否正在执行激活检测线程
	 * 
	 * @param timeoutPending
	 */
	public void setTimeoutPending(boolean timeoutPending) {
		this.timeoutPending = timeoutPending;
	}

	/**
	 * 当前是否正在执行激活检测线程（闲置检测）
	 * 
	 * @return
	 */
	public boolean isTimeoutPending() {
		return timeoutPending;
	}

	/**
	 * 设置当前播放窗口的动作监听器
	 * 
	 * @param actionListener
	 */
	public void setActionListener(PlayItemCallback actionListener) {
		// A null argument is ignored, leaving the previous listener and the view listeners in
		// place.
		if (actionListener != null) {
			this.actionListener = actionListener;
			getContainer().getRefreshImageView().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PlayWindow.this.actionListener
									.onRefresh(PlayWindow.this);
						}
					});
			getContainer().getAddChannelImageView().setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							// onAddChannel fires once per touch, on the down event only.
							case MotionEvent.ACTION_DOWN:
								PlayWindow.this.actionListener.onAddChannel(PlayWindow.this);
								break;

							}
							// Returning false does not consume the touch, so the view's other
							// handling of the event still runs.
							return false;
						}
					});
		}
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	/**
	 * 获取放大倍数{@link Zoom}
	 * 
	 * @return
	 */
	public Zoom getZoom() {
		return zoom;
	}

	/**
	 * 设置放大倍数{@link Zoom}
	 * 
	 * @param zoom
	 */
	public void setZoom(Zoom zoom) {
		this.zoom = zoom;
	}

	/**
	 * 获取当前播放窗口的资源实体{@link Camera}
	 * 
	 * @return
	 */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * 配置一个资源实体给当前播放窗口
	 * 
	 * @param camera
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	/**
	 * 当前播放窗口的播放索引
	 * 
	 * @return
	 */
	public int getPlayIndex() {
		return playIndex;
	}

	/**
	 * 设置当前播放窗口的播放索引
	 * 
	 * @param playIndex
	 */
	public void setPlayIndex(int playIndex) {
		this.playIndex = playIndex;
	}

	/**
	 * 闲置检测任务：激活后5秒内仍有操作则继续检测，否则结束检测
	 */
	public class IdleCheckTask implements Runnable {
		@Override
		public void run() {
			if (!isActive()) {
				setTimeoutPending(false);
			} else {
				long cur = System.currentTimeMillis();
				long last = getLastActiveTime();
				// Example: activity at t=0 and a check at t=5000 gives 5000, which is not below
				// 5000, so quality is shown and the chain ends; if updateActiveTime ran at t=3000,
				// the check sees 2000 and reschedules for t=10000.
				if (cur - last < 5000) {
					MyApplication.getInstance().getHandler()
							.postDelayed(new IdleCheckTask(), 5000);
				} else {
					// With no device nothing is shown, but the chain still ends and clears the
					// pending flag.
					if (getDevice() != null) {
						DeviceUtil.showStreamQuality(PlayWindow.this,
								getDevice().getName());
					}
					setTimeoutPending(false);
				}
			}
		}
	}

	/**
	 * 窗口放大倍数
	 */
	public enum Zoom {
		/**
		 * Values 0 to 4 follow the order from smallest to largest factor and match each constant's
		 * ordinal.
		 */
		QUARTER(0), HALF(1), ONE(2), DOUBLE(3), FOURFOLD(4);

		public int value;

		private Zoom(int value) {
			this.value = value;
		}
	}

	/**
	 * 播放窗口状态
	 */
	public enum State {
		REQUEST_PLAYING, PLAYING, REQUEST_STOPING, PLAY_FAIL, IDLE, PAUSE
	}

	public interface Callback {
		/**
		 * 当选中窗口{@link PlayWindow}时被调用
		 * 
		 * @param window
		 *            持有该回调接口的窗口
		 * @param selected
		 *            是否被选中
		 */
		public void onSelected(PlayWindow window, boolean selected);
	}
}

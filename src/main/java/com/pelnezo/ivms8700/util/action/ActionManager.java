/*
 * Debounces operations. Each addAction records the operation and restarts a TimeoutTimer. When the
 * timer fires, only the last operation runs, and only if it is the only one or shares the first
 * operation's type. Then the batch is cleared. Both paths go through one lock.
 */
package com.pelnezo.ivms8700.util.action;

import com.pelnezo.ivms8700.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作命令管理类 命令规则：计时结束时只执行最后一条命令，前面的无效；仅当只有一条命令或第一条命令与最后一条命令类型相同时执行，否则相互抵消；
 * 
 * 
 */
public class ActionManager {
	
	protected List<Operation> actions = new ArrayList<Operation>();
	private static String tag = "ActionManager";
	/**
	 * TimeoutTimer multiplies this by 10, giving 3 ticks of 100 ms.
	 */
	private final double timeoutSeconds = 0.3;
	private final Object lock = new Object();
	private Operation startCommand;
	private TimeoutTimer timer;

	public ActionManager() {
		initTimer();
	}

	/**
	 * 接收命令，并重新开始计时
	 * 
	 * @param action
	 */
	public final void addAction(Operation action) {
		// Restarting the timer before taking the lock extends the quiet period with each new
		// action.
		timer.start();
		synchronized (lock) {
			if (startCommand == null) {
				startCommand = action;
			}
			Logger.debug(tag, "开始：  mStartCommand，value == " + startCommand.getOperationType());
			actions.add(action);
			Logger.debug(tag, "加入新的动作，value == " + action.getOperationType());
		}
	}

	/*
	 * 执行最后的命令
	 */
	protected void executeLastAction() {
		if (startCommand != null && actions.size() > 0) {
			// With types A, B, A, the last A runs. With A, B, they cancel and nothing runs.
			if (actions.size() == 1
					|| startCommand.getOperationType() == actions.get(actions.size() - 1).getOperationType()) {
				actions.get(actions.size() - 1).execute();

			} else {
				Logger.debug(tag, "开始结束相抵消");
			}

		}
	}

	/**
	 * 定时器
	 */
	private void initTimer() {
		timer = new TimeoutTimer(timeoutSeconds);
		timer.setListener(new TimeoutTimer.TimeoutListener() {

			@Override
			public void onTimeout() {
				synchronized (lock) {
					executeLastAction();
					if (actions.size() > 0) {
						Logger.debug(tag, "Timer时间到， mStartCommand.getOperationType() == " + startCommand.getOperationType()
								+ "mActions.get(mActions.size() - 1).getOperationType() == "
								+ actions.get(actions.size() - 1).getOperationType());
						// The state is reset only when something was queued, so the next action
						// starts a new batch.
						startCommand = null;
						actions.clear();
					}
				}
			}
		});
	}
}

/*
 * Runs the game framework: a state machine for loading, running, pausing, resuming and quitting,
 * driven by dispatch() commands, plus worker threads that are each a GameMidlet selected by a
 * thread id. The INIT thread builds the canvas, loads resources and starts two loops. The TICK
 * loop updates and repaints the current AppScreen and swaps in the pending one. The EVENT loop
 * drains the queue filled by enqueue() into GameController.handleCommand. All threads share static
 * state (threadStates, state, current/pending, the queue), while key presses arrive through onKey,
 * drawing through paint, and the RMS helpers keep one record per store name.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

///////////////////////////////////框架代码////////////////////////////////////
/**
 * 游戏的框架类，负责实现游戏状态机、各线程的管理、键盘事件、
 * 事件队列和RMS操作
 */
public final class GameMidlet implements Runnable {
	/**
	 * Index into threadStates that picks which branch of run() this instance executes; fixed at
	 * construction.
	 */
	private final int threadId;

    // 线程标志ID
	private static final int TICK = 0, EVENT = 1, INIT = 2, RESUME = 3,
			MONITOR = 4, THREADS_COUNT = 5;

	/**
	 * Initial capacity of the event Vector; it grows as needed.
	 */
	private static final int BUFFER_SIZE = 5;

	// 线程状态
	private static final int IDLE = 1, ACTIVE = 2, STOP_REQUESTED = 3;

	// 游戏状态
	private static final int LOADING_RESOURCES = 1, RUNNING = 2,
			PAUSED = 3, RESUME_PENDING = 4, RESUMING = 5, PAUSE_PENDING = 6,
			QUITTING = 7;

	// 应用的MIDlet实例
	public static MIDlet midlet;

	/**
	 * Created by the INIT thread, which also reads the screen size from it.
	 */
	public static GameScreen canvas;

	/**
	 * Created by the INIT thread; in this class it receives switchState(1) on start, 2 on pause, 3
	 * on resume and 4 when quitting, and it handles every queued event.
	 */
	public static GameController stageRunner;

	// 应用屏幕
	private static AppScreen current = null;

	/**
	 * Screen requested by switchTo(); the TICK loop copies it into current after its update step,
	 * so a null pending clears the current screen.
	 */
	private static AppScreen pending = null;

	// 线程状态
	private static int[] threadStates = new int[THREADS_COUNT];

	// 事件队列
	private static Vector queue;

	/**
	 * Sequence number of the last enqueued event; the first event gets 1.
	 */
	private static int eventCount = 0;

	/**
	 * Sequence number of the last event the EVENT loop has handled; because the queue is FIFO,
	 * every handle at or below it is done.
	 */
	private static int lastProcessedId = 0;

	// 当前状态（实现状态机）
	private static int state = LOADING_RESOURCES;

	/**
	 * In mode 1, commands 11 and 12 are honoured; setMode(true) sets 2, and dispatch then ignores
	 * them.
	 */
	public static int mode = 1;

	private static final Font font = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// 游戏键盘定义
	private static int keyMask = 0;

	/**
	 * Time of the last press handled by dispatchKey, or 0 after a long-hold release.
	 */
	private static long lastKeyTime = 0;

	/**
	 * Together with lastKeyTime, decides whether the next press repeats the same key.
	 */
	private static int lastKey = 0;

	/**
	 * Consecutive quick presses of one key, used to cycle through that key's keyTable row.
	 */
	private static int repeatCount = 0;

	/**
	 * A press of the same key within this many milliseconds of the previous one counts as a
	 * repeat.
	 */
	private static final int KEY_REPEAT_INTERVAL = 700;

	/**
	 * On kind-3 screens, releasing key 10..19 more than this many milliseconds after its press
	 * sends event 102.
	 */
	private static final int KEY_RESET_INTERVAL = 1200;

	// 保存线程ID并启动线程
	private GameMidlet(final int index) {
		threadId = index;
		// The thread starts at once, so every field it reads must already be set.
		new Thread(this).start();
	}

	// 游戏启动、暂停、恢复等操作
	public static void dispatch(final int id) {
		// Any command clears the held-key bits.
		keyMask = 0;
		// mode不为1时忽略命令11和12
		if ((id == 11 || id == 12) && mode != 1) {
			return;
		}
		switch (id) {
		case 1:
			new GameMidlet(INIT);
			return;
		case 2:
		case 12:
			// Pausing a running game notifies the controller right away.
			if (state == RUNNING) {
				stageRunner.switchState(2);
				state = PAUSED;
				return;
			}
			// A pause that arrives during the resume delay is only recorded; the waiting RESUME
			// thread turns it into PAUSED.
			if (state == RESUME_PENDING) {
				state = PAUSE_PENDING;
			}
			break;
		case 3:
		case 11:
			// Resuming from PAUSED waits in a RESUME thread. From PAUSE_PENDING that thread is
			// still waiting, so only the state changes. Example: pause, resume, pause, resume
			// within 700 ms ends in RUNNING with a single switchState(3).
			if (state == PAUSED) {
				state = RESUME_PENDING;
				new GameMidlet(RESUME);
				return;
			}
			if (state == PAUSE_PENDING) {
				state = RESUME_PENDING;
				return;
			}
			break;
		default:
			break;
		}
	}

	// 事件队列操作
	public static int enqueue(final int eventId, final Object data) {
		// Requires the queue created by the INIT thread; the returned handle is meant for
		// isProcessed().
		eventCount++;
		//压入队列的元素：事件ID+事件序号+事件数据
		final Object[] params = new Object[3];
		params[0] = new Integer(eventId);
		params[1] = new Integer(eventCount);
		params[2] = data;
		queue.addElement(params);
		return eventCount;
	}

	public static boolean isProcessed(final int handle) {
		// True once the EVENT loop has finished the event with this handle, even if its handler
		// threw.
		if (handle <= lastProcessedId) {
			return true;
		}
		return false;
	}

	public static void switchTo(final AppScreen screen, final boolean waitToSwapScreen) {
		if (current != screen) {
			// Only the TICK loop performs the swap, so a waiting caller sleeps in 50 ms steps
			// until that loop has run; passing false returns at once.
			pending = screen;
			while (waitToSwapScreen && current != screen) {
				try {
					Thread.sleep(50); //50ms
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	public static AppScreen getCurrent() {
		return current;
	}

	public static void setMode(final boolean quick) {
		mode = quick ? 2 : 1;
	}

	public static void restart() {
		// QUITTING is set before MONITOR starts, so the TICK and EVENT loops keep serving until
		// they are asked to stop.
		state = QUITTING;
		new GameMidlet(MONITOR);
	}

	// 线程体
	public final void run() {
		try {
			synchronized (threadStates) {
				// A thread whose slot was marked for stopping before it began returns at once and
				// leaves the slot as it is.
				if (threadStates[threadId] == STOP_REQUESTED) {
					return;
				}
				threadStates[threadId] = ACTIVE;
			}
			// 应用初始化
			if (threadId == INIT) {
				// Created before the TICK and EVENT threads start, because the EVENT loop reads it
				// immediately.
				queue = new Vector(BUFFER_SIZE);
				canvas = new GameScreen();
				final Display display = Display.getDisplay(midlet);
				display.setCurrent(canvas);
				// Screen size is shared with every AppScreen through static fields.
				AppScreen.screenWidth = canvas.getWidth();
				AppScreen.screenHeight = canvas.getHeight();
				ResourceLoader.initialize();
				// Resets every slot, including any STOP_REQUESTED left from earlier, before the
				// loop threads start.
				for (int i = 0; i < THREADS_COUNT; i++) {
					threadStates[i] = IDLE;
				}
				new GameMidlet(TICK);
				new GameMidlet(EVENT);
				stageRunner = new GameController();
				// The TICK and EVENT loops idle unless the state is RUNNING or QUITTING, so this
				// lets them begin work.
				state = RUNNING;
				stageRunner.switchState(1);
			}

			// 延迟恢复，期间若再次暂停则保持暂停状态
			else if (threadId == RESUME) {
				// The 700 ms wait lets a pause that arrives in between cancel the resume.
				Thread.sleep(700); //700ms
				if (state == RESUME_PENDING) {
					state = RESUMING;
					try {
						stageRunner.switchState(3);
					} catch (final Throwable ex) {
					}
					// RUNNING is set even if switchState(3) threw.
					state = RUNNING;
				}
				else if (state == PAUSE_PENDING) {
					state = PAUSED;
				}
			}
            
			// 程序退出时的处理
			else if (threadId == MONITOR) {
				try {
					// Only ACTIVE threads are asked to stop; TICK and EVENT check their slot on
					// every pass and then leave their loops.
					synchronized (threadStates) {
						for (int i = 0; i < THREADS_COUNT; i++) {
							if (threadStates[i] == ACTIVE) {
								threadStates[i] = STOP_REQUESTED;
							}
						}
					}
					// 停止耗时的前台任务
					try {
						stageRunner.switchState(4);
					} catch (final Throwable ex) {
					}
					// 强制本线程监控其他线程结束的时间，并最晚在1.5秒后退出应用
					threadStates[MONITOR] = IDLE;
					boolean exit = true;
					final long startedAt = System.currentTimeMillis();
					// The inner loop leaves exit true while any slot is not IDLE, checked every
					// 100 ms. Example: if the EVENT slot never becomes IDLE, the wait still ends
					// after about 1.5 s.
					while (exit && System.currentTimeMillis() - startedAt < 1500) { 
						exit = false;
						for (int i = 0; i < THREADS_COUNT; i++) {
							exit = (!exit && threadStates[i] == IDLE) ? false
									: true;
						}
						// 每100毫秒检查一次
						try {
							Thread.sleep(100); //100ms
						} catch (final InterruptedException ex) {
						}
					}
				} catch (final Throwable ex) {
				}
				// Runs after the wait whether or not the other threads stopped.
				midlet.notifyDestroyed();
			}

			// 后台支持循环
			else if (threadId == TICK) {
				long lastTime = System.currentTimeMillis();
				while (threadStates[threadId] == ACTIVE) {
					// 只有在游戏运行时才执行后台任务
					if (state != RUNNING && state != QUITTING) {
						try {
							Thread.sleep(100); //100ms
						} catch (final InterruptedException ex) {
						}
					} else {
						if (current != null) {
							// 计算和上一次update的间隔
							long duration = System.currentTimeMillis()
									- lastTime;
							// 在这里完成时间流的调整
							// 上限防止因resume回来而等待多个小时
							if (duration > 500) {
								// Example: after a 10 s stall, the screen receives update(500).
								duration = 500;
							}
							lastTime = System.currentTimeMillis();
							// 更新当前屏幕
							current.update((int) duration);
							// 强制重画屏幕
							canvas.repaint();
							// invoke paint()方法
							canvas.serviceRepaints();
						}else{
							 // Without a screen the clock keeps moving, so the first update after
							 // a screen appears gets a short interval.
							 lastTime = System.currentTimeMillis();
						}
					}

					// The swap happens after update and repaint, so a screen never changes
					// mid-frame; the old screen is deactivated before the new one is activated.
					if (current != pending) {
						// 通知老界面和新界面
						if (current != null) {
							current.setActive(false);
						}
						current = pending;
						if (current != null) {
							current.setActive(true);
						}
					}
					Thread.yield();
				}
			}
            
			// 循环处理事件
			else if (threadId == EVENT) {
				while (threadStates[threadId] == ACTIVE) {
					// The loop holds here while loading or paused, so events queued meanwhile
					// wait.
					while (state != RUNNING && state != QUITTING) {
						try {
							Thread.sleep(100); //100ms
						} catch (final InterruptedException ex) {
						}
					}

					if (!queue.isEmpty()) {
						final Object[] params = (Object[]) queue
								.firstElement();
						// The event is removed before handling, so a handler that throws does not
						// make it run again.
						queue.removeElementAt(0);
						try {
							stageRunner.handleCommand(((Integer) params[0])
									.intValue(), params[2]);
						} catch (final Throwable ex) {
						}
						// Updated whether the handler returned or threw; isProcessed() relies on
						// this.
						lastProcessedId = ((Integer) params[1]).intValue();
					}
					Thread.yield();
				}
			}
		} catch (final Throwable ex) {
			// 发生未知崩溃时，如果不是正在退出时重启后台和事件循环线程
			if (threadStates[threadId] == ACTIVE
					&& (threadId == TICK || threadId == EVENT)) {
				// A crashed TICK or EVENT loop whose slot is still ACTIVE is replaced after 200 ms
				// by a new thread with the same id; returning skips the IDLE reset, so the slot
				// stays ACTIVE.
				try {
					Thread.sleep(200); //200ms
				} catch (final InterruptedException ex2) {
				}
				new GameMidlet(threadId);
				return;
			}
		}
		synchronized (threadStates) {
			// Written under the lock so it cannot interleave with MONITOR's bulk update.
			threadStates[threadId] = IDLE;
		}
	}

	// 实现游戏界面的绘画
	private static final void drawOverlay(final Graphics g,
			final AppScreen screen) {
		g.setFont(font);
		// 清除剪切
		g.setClip(0, 0, AppScreen.screenWidth, AppScreen.screenHeight);
		// Draws titles[0] at the bottom-left and titles[1] at the bottom-right, 2 pixels from the
		// edges; the second pass reuses leftTitle for the right title.
		String leftTitle = screen.titles[0];
		String rightTitle = screen.titles[1];
		int anchor = Graphics.BOTTOM | Graphics.LEFT;
		int y = AppScreen.screenHeight - 2; //垂直游标
		int color = 0x00000000;
		int x = 2 ;
		for (int i = 0; i < 2; i++) {
			if (leftTitle != null && leftTitle.length() > 0) {
				// 黑色描边
				g.setColor(0x00000000);
				// The four one-pixel offsets form the border around the white text drawn last.
				g.drawString(leftTitle, x, y - 1, anchor);
				g.drawString(leftTitle, x + 1, y, anchor);
				g.drawString(leftTitle, x - 1, y, anchor);
				g.drawString(leftTitle, x, y + 1, anchor);
				g.setColor(0x00FFFFFF);
				g.drawString(leftTitle, x, y, anchor);
			}
			x = AppScreen.screenWidth - 2;
			anchor = Graphics.BOTTOM | Graphics.RIGHT;
			leftTitle = rightTitle;
		}
	}

	// 绘画界面
	public static void paint(final Graphics g) {
		try {
			AppScreen screen;
			// current is read once into a local, so a swap by the TICK loop during painting cannot
			// mix two screens.
			if ((screen = current) == null) {
				return;
			}
			// The clip is reset here and again in drawOverlay, so clipping set by the screen
			// cannot hide the titles.
			g.setClip(0, 0, AppScreen.screenWidth, AppScreen.screenHeight);
			screen.paint(g);
			drawOverlay(g, screen);
		} catch (final Throwable ex) {
		}
	}

	// 键盘事件的处理，action为1表示按下，2表示释放
	public static void onKey(final int keyCode, final int action) {
		try {
			AppScreen screen;
			if ((screen = current) == null) {
				return;
			}

			if (action == 1) {
				final int gameKeyCode = keyCode;
				if (gameKeyCode != -1) {
					// Each held key sets bit keyCode of keyMask; as usual for an int shift, only
					// the low five bits of the count are used.
					keyMask |= (1 << gameKeyCode);
				}
				// On kind-3 screens, keys 10..21 go to dispatchKey instead of pressKey.
				if (screen.screenKind == 3
						&& (keyCode >= 10 && keyCode <= 21 || keyCode == 21)) {
					dispatchKey(gameKeyCode, screen);
					return;
				}

				int code = gameKeyCode;
				// screenKind为2时转换键值
				if (screen.screenKind == 2) {
					// Keys not listed pass through unchanged; release applies the same table, so
					// pressKey and releaseKey see matching codes.
					if (gameKeyCode == 15) {
						code = 7;
					}else if (gameKeyCode == 12) {
						code = 1;
					} else if (gameKeyCode == 14) {
						code = 3;
					} else if (gameKeyCode == 18) {
						code = 2;
					} else if (gameKeyCode == 16) {
						code = 4;
					}
				}
				screen.pressKey(code);
				return;
			}
            
			if (action == 2) {
				final int gameKeyCode = keyCode;
				// calculate keyMask
				if (gameKeyCode != -1) {
					keyMask &= ~(1 << gameKeyCode);
				}
				// On kind-3 screens, releases of keys 10..19 never reach releaseKey; keys 20 and
				// 21 take the else branch.
				if (screen.screenKind == 3 && keyCode >= 10 && keyCode <= 19) {
					final long duration = System.currentTimeMillis()
							- lastKeyTime;
					// A hold longer than 1200 ms since the press sends event 102 with the last
					// character of the key's row and resets the repeat state, so the next press
					// starts a new cycle; a shorter hold sends nothing.
					if (duration > KEY_RESET_INTERVAL) {
						screen
								.sendEvent(
										102,
										keyCode,
										GameScreen.keyTable[keyCode
												- 10][GameScreen.keyTable[keyCode
												- 10].length - 1]);
						repeatCount = 0;
						lastKeyTime = 0;
						return;
					}
				} else {
					int code = gameKeyCode;
					// screenKind为2时转换键值
					if (screen.screenKind == 2) {
						if (gameKeyCode == 15) {
							code = 7;
						}else if (gameKeyCode == 12) {
							code = 1;
						} else if (gameKeyCode == 14) {
							code = 3;
						} else if (gameKeyCode == 18) {
							code = 2;
						} else if (gameKeyCode == 16) {
							code = 4;
						}
					}
					screen.releaseKey(code);
				}
			}
		} catch (final Throwable t) {
		}
	}

	// 处理游戏键盘，连续按同一键时轮换键表中的字符
	private static final void dispatchKey(final int keyCode,
			final AppScreen screen) {
		final long now = System.currentTimeMillis();
		final long duration = now - lastKeyTime;

		// Example: pressing key 12 twice within 700 ms gives repeatCount 1, so the second press
		// sends event 101 with keyTable[2][1 % row length]; a different key or a longer gap resets
		// the count to 0 and sends 100.
		if (duration < KEY_REPEAT_INTERVAL && keyCode == lastKey) {
			repeatCount++;
		} else {
			repeatCount = 0;
		}

		// Key 21 sends event 103 without updating lastKeyTime or lastKey.
		if (keyCode == 21) {
			screen.sendEvent(103, keyCode, '\0');
			return;
		}

		final int index = (keyCode - 10);
		lastKeyTime = now;
		lastKey = keyCode;
		// A key whose row is missing or empty sends nothing but still becomes the last key.
		if (index < GameScreen.keyTable.length
				&& GameScreen.keyTable[index].length > 0) {
			screen
					.sendEvent(
							repeatCount > 0 ? 101
									: 100,
							keyCode,
							GameScreen.keyTable[index][repeatCount
									% GameScreen.keyTable[index].length]);
		}
	}

	// 读取游戏的RMS(Record Management Services)记录
	public static byte[] readRecord(final String filename) throws Exception {
		RecordStore handle = null;
		try {
			// Opening with create false makes a missing store throw; an empty store is reported as
			// a NullPointerException; only record 1 is read.
			handle = RecordStore.openRecordStore(filename, false);
			if (handle == null || handle.getNumRecords()  < 1){ 
				throw new NullPointerException();
			}
			final byte[] data = handle.getRecord(1);
			return data;
		} catch (final Exception ex) {
			// The store is closed in finally on success and on failure; errors while closing are
			// ignored.
			throw ex;
		} finally {
			try {
				if (handle != null) {
					handle.closeRecordStore();
				}
			} catch (final Exception ex2) {
			}
		}
	}

	// 将游戏对象写入游戏的RMS(Record Management Services)记录
	public static void writeRecord(final byte[] data, final String filename)
			throws Exception {
		RecordStore handle = null;
		try {
			handle = RecordStore.openRecordStore(filename, true);
			// A new store gets an empty first record, so setRecord(1, ...) has a record to replace
			// and readRecord finds the data in record 1.
			if (handle.getNumRecords() < 1) {
				handle.addRecord(null, 0, 0);
			}
			handle.setRecord(1, data, 0, data.length);
		} catch (final Exception ex) {
			throw ex;
		} finally {
			try {
				if (handle != null) {
					handle.closeRecordStore();
				}
			} catch (final Exception ex2) {
			}
		}
	}

	// 设置剪切，与原剪切区求交集，并把原剪切区存入oldClip
	public static boolean clipRect(final Graphics g, int clipX, int clipY,
			int clipWidth, int clipHeight, final int[] oldClip) {
        final int x = g.getClipX(), y = g.getClipY();
        final int w = g.getClipWidth(), h = g.getClipHeight();
        // The previous clip is saved before any change, so the caller can restore it even when
        // false is returned.
        oldClip[0] = x; oldClip[1] = y; oldClip[2] = w; oldClip[3] = h;
        // Example: clip (0,0,100,100) and request (-10,20,50,200) give x 0 and width 40, then
        // height 80, so the clip becomes (0,20,40,80).
        if(clipX < x) {
        	clipWidth -= (x - clipX);
            clipX = x;
        }
        if(clipY < y) {
        	clipHeight -= (y - clipY);
            clipY = y;
        }
        if((clipX + clipWidth) > (x + w)) {
        	clipWidth = (x + w) - clipX;
        }
        if((clipY + clipHeight) > (y + h)) {
        	clipHeight = (y + h) - clipY;
        }
        // On an empty intersection the clip is left unchanged.
        if(clipWidth <= 0 || clipHeight <= 0) {
            return false;
        }else {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return true;
        }
	}

	}

package com.admixer;

import android.os.Handler;
import android.os.Looper;

/**
 * A unit of work that reports its result to one listener on the main thread. A cancelled command
 * never reports.
 */
public abstract class Command {

	public interface OnCommandCompletedListener {
		void onCommandCompleted(Command command);
	}

	int tag;
	OnCommandCompletedListener listener;
	/**
	 * Volatile, so a cancel from any thread is seen by the check on the main thread.
	 */
	volatile boolean cancelled;

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setOnCommandResult(OnCommandCompletedListener listener) {
		this.listener = listener;
	}

	public abstract void execute();

	public void cancel() {
		cancelled = true;
	}

	/** Posts the result to the main thread after delayMs; cancel before then drops it. */
	protected void complete(long delayMs) {
		// Each call makes a new main-looper handler, so complete may be called from any thread. A
		// cancel after the listener has run has no effect.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (!cancelled && listener != null)
					listener.onCommandCompleted(Command.this);
			}
		}, delayMs);
	}
}

/*
 * Queues runnables instead of running them, including those given a delay, until runAll executes
 * them in submission order on the calling thread.
 */
package com.obrivik.util;

import com.obrivik.model.AsynchronousRunner;

import java.util.ArrayList;
import java.util.List;

public class DelayedRunner implements AsynchronousRunner {

	private final List<Runnable> fRunnables = new ArrayList<>();
	
	@Override
	public void run(Runnable runnable) {
		fRunnables.add(runnable);
	}

	@Override
	public void run(int delay, Runnable runnable) {
		fRunnables.add(runnable);
	}

	public final void runAll() {
		// size() is read on every pass, so runnables queued while running also run in this call
		// before the list is cleared.
		for (int i = 0; i < fRunnables.size(); i++) {
			Runnable runnable = fRunnables.get(i);
			runnable.run();
		}
		fRunnables.clear();
	}
}

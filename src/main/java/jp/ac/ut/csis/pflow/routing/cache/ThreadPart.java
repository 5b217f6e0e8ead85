/*
 * A Thread base that holds a Semaphore handed in by its creator, plus a helper that starts every
 * thread in a list and then joins them in list order.
 */
package jp.ac.ut.csis.pflow.routing.cache;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * セマフォを共有して並行に動くスレッド
 */
public abstract class ThreadPart extends Thread {

	/** 同時に処理するスレッド数を制限するセマフォ */
	protected Semaphore _semaphore;

	public ThreadPart(Semaphore semaphore) {
		_semaphore = semaphore;
	}

	/**
	 * 全スレッドを開始し，全て終わるまで待つ
	 */
	public static void runall(List<Thread> threads) {
		for (Thread thread : threads) {
			thread.start();
		}
		for (Thread thread : threads) {
			try {
				thread.join();
			}
			catch (InterruptedException exp) {
				exp.printStackTrace();
			}
		}
	}
}

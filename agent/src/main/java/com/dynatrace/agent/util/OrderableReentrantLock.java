package com.dynatrace.agent.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper of {@link ReentrantLock} that allows ordering between locks. This prevents deadlocks.
 *
 * Here's how to use it:
 * <pre>
   final OrderableReentrantLock myLock = new OrderableReentrantLock();

   void criticalMethod() {
      myLock.lock();
      try {
      } finally {
         myLock.unlock();
      }
   }

   void batchMethod() {
      myLock.lock();
      try {
         for () {
            criticalMethod(); // get lock again, no problem
         }
      } finally {
         myLock.unlock();
      }
   }

   void factoryMethod(...) {

      final OrderableReentrantLock firstLock;
      final OrderableReentrantLock secondLock;

      if (condition1) {
         firstLock = lock1;
         secondLock = lock2;
      } else {
         firstLock = lock2;
         secondLock = lock1;
      }

      firstLock.lock();
      try {
         secondLock.lock();
         try {
            first.new Whatever();
         } finally {
            secondLock.unlock();
         }
      } finally {
         firstLock.unlock();
      }
   }
 * </pre>
 * Become:
 * <pre>
   final OrderableReentrantLock myLock = new OrderableReentrantLock();

   void criticalMethod() {
      myLock.lock();
      try {
      } finally {
         myLock.unlock();
      }
   }

   void batchMethod() {
      myLock.lock();
      try {
         for () {
            criticalMethod(); // get lock again, no problem
         }
      } finally {
         myLock.unlock();
      }
   }

   void factoryMethod(...) {
      OrderableReentrantLock.DualLock dl;
      if (condition1) {
         dl = new OrderableReentrantLock.DualLock(lock1, lock2);
      } else {
         dl = new OrderableReentrantLock.DualLock(lock1, lock2);
      }
      dl.lock();
      try {
         first.new Whatever();
      } finally {
         dl.unlock();
      }
   }
 * </pre>
 */
public class OrderableReentrantLock {
	// Started at 1 to prevent issues with people who assume 0 initial value.
	private static final AtomicLong nextOrder = new AtomicLong();
	/**
	 * incrementAndGet starts the orders at 1, and every lock gets a distinct order that grows with
	 * creation.
	 */
	private final long order = nextOrder.incrementAndGet();
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Returns the order in which this lock is acquired. Lower order locks must ALWAYS be obtained BEFORE higher
	 * order locks in order to prevent deadlocks.
	 */
	public long getOrder() {
		return order;
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/** Locks two locks in the proper order. */
	public static class DualLock {
		private final OrderableReentrantLock firstLock;
		private final OrderableReentrantLock secondLock;

		public DualLock(OrderableReentrantLock a, OrderableReentrantLock b) {
			// When both orders are equal (the same lock passed twice), b is taken first, and
			// reentrancy lets the second lock call succeed.
			if (a.getOrder() < b.getOrder()) {
				firstLock = a;
				secondLock = b;
			} else {
				firstLock = b;
				secondLock = a;
			}
		}

		/**
		 * Both locks are always taken lowest order first, whatever order the caller passed them
		 * in.
		 */
		public void lock() {
			firstLock.lock();
			secondLock.lock();
		}

		/**
		 * Locks are released in the reverse of the order they were acquired.
		 */
		public void unlock() {
			secondLock.unlock();
			firstLock.unlock();
		}
	}
}

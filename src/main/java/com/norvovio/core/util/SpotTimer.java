package com.norvovio.core.util;

/**
 * Runs tasks on one thread from a heap ordered by next run time. A task that throws cancels the
 * whole timer.
 */
public class SpotTimer {

    /**
     * The thread that runs the scheduled tasks. Scheduling synchronizes on it.
     */
    private final TimerThread thread;
    
    /**
     * Tells the thread when this timer has been garbage collected, so that
     * the thread can exit once no tasks are left.
     */
    private final Finalizer finalizer;
    
    /**
     * Marks the owner of a {@code TimerThread} as gone when it is finalized.
     */
    private static final class Finalizer {

        /** The thread to notify. */
        private final TimerThread thread;

        /** Constructs a new {@code Finalizer}. */
        Finalizer(TimerThread thread) {
            this.thread = thread;
        }

        /** Marks the owner as gone and wakes the thread. */
        @Override
        protected void finalize() throws Throwable {
            try {
                synchronized(thread) {
                    thread.ownerGone = true;
                    thread.notify();
                }
            } finally {
                super.finalize();
            }
        }
    }
    
	private static long nextId;
	/**
	 * Synchronized so that concurrent constructors get distinct names, e.g. SpotTimer-0 and
	 * SpotTimer-1.
	 */
	private static synchronized long nextThreadId() {
		return nextId++;
	}
    
	/** Constructs a new timer with the given name, and specifies
     * whether the associated thread should run as a daemon.
     *
     * @param name the name for the timer's thread.
     * @param isDaemon {@code true} if the timer's thread should run as
     * daemon; {@code false} otherwise.
     * @throws NullPointerException if {@code name == null}.
     */
    public SpotTimer(String name, boolean isDaemon) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        thread = new TimerThread(name, isDaemon);
        // Only this timer references the Finalizer, so the Finalizer becomes unreachable together
        // with the timer. The thread must never hold the timer, or it would never exit.
        finalizer = new Finalizer(thread);
    }
    
    /** Constructs a new timer whose associated thread may be specified    
     * to run as a daemon.
     *
     * @param isDaemon {@code true} if the timer's thread should   
     * run as a daemon; {@code false} otherwise.
     */
    public SpotTimer(boolean isDaemon) {
        this("SpotTimer-" + nextThreadId(), isDaemon);
    }
    
	/** Constructs a new non-daemon timer.
	 */
	public SpotTimer() {
		this(false);
	}

	/** Schedules a task to be executed repeatedly, starting after the given delay.
	 *
	 * @param task    the task to execute.
	 * @param delay the delay, measured in milliseconds. A delay of 0   
	 * executes the task immediately.
	 * @param period the period, measured in milliseconds, at which the task 
	 * must be executed repeatedly.
	 * @throws IllegalArgumentException if {@code delay < 0 || period <= 0}.
	 * @throws IllegalStateException if the task is already scheduled, or the task
	 * or the timer has already been cancelled.
	 *
	 */
	public void schedule(SpotTimerTask task, long delay, long period) {
		// A positive period is required, so every task scheduled here repeats.
		if (delay < 0 || period <= 0) {
			throw new IllegalArgumentException();
		}

		scheduleInternal(task, delay, period, false);
	}

	private void scheduleInternal(SpotTimerTask task, long delay, long period, boolean fixed) {
		// Lock order is the thread first, then task.lock. The run loop takes them in the same
		// order.
		synchronized (thread) {	
			if (thread.cancelled) {
				throw new IllegalStateException("SpotTimer was canceled");
			}

			long deadline = System.currentTimeMillis() + delay;
			// Catches overflow of now + delay. For example, a delay of Long.MAX_VALUE wraps to a
			// negative deadline.
			if (deadline < 0) {
				throw new IllegalArgumentException(
						"Illegal delay to start the WLTimerTask: " + deadline);	
			}

			synchronized (task.lock) {
				// isScheduled stays true after a run, so a task can be scheduled only once in its
				// life.
				if (task.isScheduled()) {
					throw new IllegalStateException("WLTimerTask is scheduled already");
				}
				if (task.cancelled) {
					throw new IllegalStateException("WLTimerTask is canceled");	
				}

				task.nextRun = deadline;
				task.period = period;
				task.fixedRate = fixed;
			}			
			thread.enqueue(task);
		}
	}

	/** Ends the timer, removing all scheduled tasks, and release resources used.
	 * The timer can no longer be used to schedule further tasks.
	 */
	public void cancel() {		
		thread.cancel();
	}

	/** Removes cancelled tasks and cancels the timer if no task is left.
	 *
	 * @return {@code true} if the timer was cancelled, {@code false} otherwise.
	 */
	public boolean cancelIfEmpty() {
		boolean canceled = false; 
		// Holding the thread lock keeps any task from being enqueued between the purge and the
		// cancel.
		synchronized (thread) {	
			thread.purge();
			if (thread.size() == 0) {
				cancel();
				canceled = true;
			}
		}
		return canceled;
	}

	private static final class TimerThread extends Thread {
		private TaskQueue queue = new TaskQueue();
		private boolean ownerGone;
		private boolean cancelled;

		TimerThread(String name, boolean isDaemon) {
			setName(name);
			setDaemon(isDaemon);
			start();
		}

		public void run() {
			while (true) {
				final SpotTimerTask task;
				/*
				 * Acquire the task to run or the delay to wait
				 */
				synchronized(this) {
					if (cancelled) {
						return;
					}

					// With an empty queue the thread exits only after the owner is gone. Otherwise
					// it waits for enqueue, cancel or the finalizer to notify it.
					if (queue.isEmpty()) {
						if (ownerGone) {
							return;
						}
						try {
							wait();
						} catch (InterruptedException ignored) {
						}
						continue;
					}

					long delay;
					long now = System.currentTimeMillis();
					SpotTimerTask head = queue.peek();
					synchronized (head.lock) {
						// Ignore the canceled task
						if (head.cancelled) {
							queue.removeAt(0);
							continue;
						}
						delay = head.nextRun - now;
					}
					if (delay > 0) {
						try {
							// An enqueue of an earlier task wakes this wait early, and the loop
							// then re-reads the head.
							wait(delay);
						} catch (InterruptedException ignored) {
						}			
						continue;
					}

					/*
					 * Got task to run. Before running it:
					 * 1. If the task is cancelled, remove it from the heap.
					 * 2. Otherwise remove it from the heap; if it's repeating,
					 *    update the time and put it back on the heap.
					 */	
					int spot = 0;	
					synchronized (head.lock) {
						if (queue.peek().nextRun != head.nextRun) {
							spot = queue.indexOf(head);
						}
						// Do not run task if it's cancelled
						if (head.cancelled) {
							queue.removeAt(queue.indexOf(head));
							continue;
						}
						head.setLastScheduled(head.nextRun);
						queue.removeAt(spot);
						
						long period = head.period;
						// Tasks from schedule always have period > 0, so they take this branch.
						if (period >= 0) {
							// Schedule the next execution
							if (head.fixedRate) {
								head.nextRun += period;
							} else {
								// schedule always passes fixed false. The next run is measured
								// from dequeue time, before the task runs. For example, dequeued
								// at 10000 with period 5000 gives 15000, however long the run
								// takes.
								head.nextRun = System.currentTimeMillis() + period;
							}
							// Re-enqueued before running, so calling cancel during the run
							// returns true and stops the next run.
							enqueue(head);	
						} else {
							// otherwise mark as non-repeating
							head.nextRun = 0;
						}
						task = head;					
					}
				}

				/*
				 * Run the task and handle exceptions if any
				 */
				boolean completedNormally = false;
				try {
					// Runs outside the thread lock, so scheduling and cancel are not blocked while
					// a task runs.
					task.run();
					completedNormally = true;
				} catch (Exception ex) {				
					Logger.logWarning("WLTimerTask threw exception ", ex);
				} finally {		
					// a task that failed stops the timer
					if (!completedNormally) {
						// Only the flag is set; the loop returns at its next check. An Error is
						// not caught and also ends the thread.
						synchronized (this) {
							this.cancelled = true;
						}
					}
				}
			}
		}

		/**
		 * Callers must hold the thread lock, because notify() requires it.
		 */
		private void enqueue(SpotTimerTask task) {
			queue.add(task);
			notify();
		}

		/**
		 * Drops all tasks. A task already running is allowed to finish.
		 */
		public synchronized void cancel() {
			cancelled = true;
			queue.clear();
			notify();
		}

		/**
		 * Returns the number of cancelled tasks removed. Callers must hold the thread lock.
		 */
		public int purge() {
			int before = 0;
			if (!queue.isEmpty()) {
				queue.purgedCount = 0;
				queue.purgeCancelled();
				before = queue.purgedCount;
			}
			return before;
		}

		public int size() {
			return queue.size;
		}

		/*
		 * Binary Heap: ordered by next run time
		 */
		private static final class TaskQueue {
			/**
			 * Min-heap on nextRun with the earliest task at index 0. It starts at 256 slots and
			 * doubles when full, e.g. 256 to 512.
			 */
			private SpotTimerTask[] tasks;
			private int size;
			private int purgedCount;
			private int initialCapacity = 256;

			TaskQueue() {
				tasks = new SpotTimerTask[initialCapacity];
				size = 0;
				purgedCount = 0;
			}

			public SpotTimerTask peek() {
				return tasks[0];
			}

			public boolean isEmpty() {
				return (size == 0);
			}

			public void add(SpotTimerTask task) {
				if (tasks.length == size) {
					SpotTimerTask[] temp = new SpotTimerTask[size * 2];
					System.arraycopy(tasks, 0, temp, 0, size);
					tasks = temp;
				}
				tasks[size] = task;
				size++;
				siftUp();
			}

			public void removeAt(int index) {
				// Out-of-range indexes, including -1, are ignored.
				if (index >= 0 && index < size) {
					size--;
					tasks[index] = tasks[size];
					tasks[size] = null;
					siftDown(index);
					// the moved task may be earlier than its new parent, so move it up as needed
					int child = index;
					int parent = (child - 1) / 2;
					while (child < size && tasks[child].nextRun < tasks[parent].nextRun) {
						SpotTimerTask taskSwap = tasks[child];
						tasks[child] = tasks[parent];
						tasks[parent] = taskSwap;
						child = parent;
						parent = (parent - 1) / 2;
					}
				}
			}

			private void siftUp() {
				int child = size - 1;
				// At the root, child 0 gives parent 0, and the loop stops because nextRun is not
				// less than itself.
				int parent = (child - 1) / 2;
				while (tasks[child].nextRun < tasks[parent].nextRun) {
					SpotTimerTask taskSwap = tasks[child];
					tasks[child] = tasks[parent];
					tasks[parent] = taskSwap;

					//moving up the tree
					child = parent;
					parent = (parent - 1) / 2;
				}
			}

			private void siftDown(int n) {
				int parent = n;
				// The children of i sit at 2i+1 and 2i+2; for example, 1 has children 3 and 4.
				int child = (2 * parent) + 1;

				while (child < size && size > 0) {
					if ((child + 1 < size)
							&& (tasks[child + 1].nextRun < tasks[child].nextRun)) {
						child++;
					}				
					if (tasks[parent].nextRun < tasks[child].nextRun) {
						break;
					}

					SpotTimerTask temp = tasks[parent];
					tasks[parent] = tasks[child];
					tasks[child] = temp;

					parent = child;
					child = (2 * parent) + 1;
				}
			}

			public void clear() {
				tasks = new SpotTimerTask[initialCapacity];
				size = 0;
			}

			public void purgeCancelled() {
				for (int i = 0; i < size; i++) {
					if (tasks[i].cancelled) {
						purgedCount++;
						removeAt(i);
						// check the task moved into this slot
						i--;
					}
				}
			}

			private int indexOf(SpotTimerTask task) {
				// Scans the whole array, including empty slots. Returns -1 when the task is
				// absent.
				for (int i = 0; i < tasks.length; i++) {
					if (tasks[i] == task) {
						return i;
					}
				}
				return -1;
			}
		}
	}
}

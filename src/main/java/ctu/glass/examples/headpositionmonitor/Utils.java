/*
 * Small helpers shared by the server and sensor code: thread base classes whose run loop is
 * stopped through a flag, and a fixed-size ring buffer of floats that returns its contents oldest
 * first. Subclasses of the thread types supply runInit, runBody and runTrail, and the base run
 * method calls them in that order.
 */
package ctu.glass.examples.headpositionmonitor;

public class Utils {
	
	public static abstract class StoppableThreads extends Thread {
		/**
		 * Volatile, so a terminate() call from another thread is seen by the loop.
		 */
		protected volatile boolean running;

		private String name;

		public StoppableThreads(String name)
		{		
			this.running = true;
			this.name = name;
		}

		public String getThreadName() {
			return name;
		}
		public void setThreadName(String name) {
			this.name = name;
		}

		/**
		 * Does not interrupt the thread; a runBody that is blocked keeps going until it returns,
		 * and then the loop ends.
		 */
		public void terminate() {
			this.running = false;
		}

		public boolean isRunning() {
			return this.running;
		}

		public abstract void runInit();
		public abstract void runBody();
		public abstract void runTrail();

		/**
		 * runInit runs once, runBody repeats while running is true, and runTrail runs once
		 * afterwards; the flag is checked only between bodies.
		 */
		public void run()
		{
			runInit();
			while(this.running)
			{
				runBody();
			}
			runTrail();
		}
	};
	
	public static abstract class StoppableSleepeThread extends StoppableThreads {
		protected long sleepTime;
		protected String name;

		public StoppableSleepeThread(String name, long time)
		{
			super(name);
			this.sleepTime = time;
		}

		public long getSleepTime() {
			return this.sleepTime;
		}

		public void setSleepTime(long time) {
			this.sleepTime = time;
		}

		public void run()
		{
			runInit();
			while(this.running)
			{
				runBody();

				try {
					// Negative sleep times are clamped to 0; an interrupt during the sleep stops
					// the loop as terminate() would.
					Thread.sleep(this.sleepTime > 0 ? this.sleepTime : 0);
				} catch (InterruptedException e) {
					this.running = false;
					System.err.println(getThreadName() + ": thread has been interrupted.");
				}
			}
			runTrail();
		}
	};	
	

	
	
	public static class CircularBuffer {
		private int length;
		private int start;
		private int count;
		private float [] array;
		
		public CircularBuffer(int length) {
			this.length=length;
			this.count = 0;
			this.array=new float[length];
			this.start = 0;
			for (int i=0;i<this.length;i++) {
				this.array[i]=0.0f;
			}
		}
		
		public void add(float val) {
			// Length must be positive. For length 3 and adds of 1, 2, 3, 4, the fourth write goes
			// to slot 0 and start moves to 1, so getArray gives [2, 3, 4].
			int toWrite = (this.start+this.count)%this.length;
			this.array[toWrite] = val;
			
			// Once the buffer is full, the oldest value is overwritten and start moves past it.
			if(count==this.length) {
			    start = (start+1)%this.length;
			} else 
			    count++;
		} 
		
		
		public float[] getArray() {
			// Returns a copy ordered oldest to newest; if fewer than length values were added, the
			// tail stays 0.0.
			float [] retArray = new float[this.length];
			int i = 0;
			try {
				for(i = start; i<count+start; i++) {
					retArray[(i-start)] = this.array[Math.abs(i%this.length)];

				}
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.printf("Index out of bound: i: %d, start: %d, length: %d, count: %d\n", i, start, length, count);
			}
			return retArray;
		}
		
		public int getLength() {
			return this.length;
		}
	}
}

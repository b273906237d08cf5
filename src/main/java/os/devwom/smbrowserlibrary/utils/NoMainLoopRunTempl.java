/*
 * Runs run() on the calling thread unless that is the main looper thread. In that case a helper
 * thread runs it while the caller blocks in join. The FakeClass holder carries the result or
 * throwable back. Errors are rethrown as they are, and Exceptions are cast unchecked to E.
 */
package os.devwom.smbrowserlibrary.utils;

import android.os.Looper;

public abstract class NoMainLoopRunTempl <T, E extends Exception> {
	static class FakeClass  {
		protected Object o;
	}
	
	public T exec() throws E {
		Object o;
		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			o = run();
		} else {
			final FakeClass f = new FakeClass();
			Thread t = new Thread("NoMainLoopRunTempl") {
				@Override
				public void run() {
					try {
						f.o = NoMainLoopRunTempl.this.run();
					} catch (Throwable e) {
						f.o = (Object)e;
					}
				}
			};
			t.start();
			try {
				t.join();
			} catch (InterruptedException e1) {
				throw new RuntimeException("Unexpected interrupt");
			}
			// Exceptions and Errors thrown in the helper are rethrown here.
			if (f.o instanceof Error) {
				throw (Error) f.o;
			}
			if (f.o instanceof Exception) {
				throw (E)((Exception)f.o);
			} else {
				o = f.o;
			}
		}
		return (T)o;
	}
	protected abstract T run() 
		throws E;
}

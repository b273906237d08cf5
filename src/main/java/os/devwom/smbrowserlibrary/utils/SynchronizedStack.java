package os.devwom.smbrowserlibrary.utils;

import java.util.Stack;

/**
 * Blocking LIFO: pop and peek wait on this monitor until an element is pushed.
 */
public class SynchronizedStack<T> {
    Stack<T> stack = new Stack<T>();

    public T push(T object){
        // Every waiter is woken, since a peek does not take the element a pop waits for.
        synchronized (this) {
            synchronized (this) {
                stack.push(object);
            }
            this.notifyAll();
        }
        return object;
    }


    public T pop() throws InterruptedException {
        //after synchronization, no other push or pop may be called (gaining the lock on this),
        //and thereby pop/push cannot be executed concurrent.
        synchronized (this) {
            //a thread may be woken up (notify), while some other thread has popped the item.
            //The thread will wait as long as there are NO items.
            while (stack.isEmpty()) {
                //wait will cause the thread to give up the lock (on this entry).
                this.wait();
            }

            //The size of stack is at least one here.
            synchronized (this) {
                return stack.pop();
            }
        }


    }

    /**
     * Blocks like pop but leaves the element in place.
     */
    public synchronized T peek() throws InterruptedException {
        while (stack.isEmpty()) {
            this.wait();
        }
        return stack.peek();
    }

    /**
     * Moves the object to the top: any earlier equal entry is removed first, so it appears at most
     * once after this call.
     */
    public synchronized T setPush(T object){
        stack.remove(object);
        return push(object);
    }
    public synchronized boolean remove(T object){
        return stack.remove(object);
    }


}

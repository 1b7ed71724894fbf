/*
 * Asynchronous lock built on a queue holding a single token: entering dequeues the token and
 * releasing enqueues it back, so waiters proceed one at a time.
 */
package net.dalsalix.mc.concurrent;

public class AsyncMutex {

    private AsyncQueue<Void> queue = new AsyncQueue<>();

    public AsyncMutex() {

        // Starting with one token leaves the mutex unlocked.
        queue.enqueue(null);
    }

    public Promise<Handle> enterAsync(CancellationToken token) {

        return queue.dequeueAsync(null, token)
                .asConst(new Handle() {
                    
                    // Each handle releases once; a second call throws instead of adding another
                    // token.
                    private boolean released = false;
                    
                    @Override
                    public void release() {

                        if (released) {
                            throw new IllegalStateException();
                        }

                        released = true;
                        queue.enqueue(null);
                    }
                });
    }

    public interface Handle {

        public void release();
    }
}

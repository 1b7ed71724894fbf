/*
 * Wraps NDEF and ISO-DEP connections in decorators that time each connect, close, read, write and
 * transceive, then append an NdefEvent to a shared in-memory log that keeps the newest 100
 * entries. Each applyLogging call stamps its wrapper with a number from a static counter, so
 * events of one connection can be grouped. Each wrapper's private execute runs the real call,
 * records timing, outcome, data and any exception text in a finally block, then returns or
 * rethrows. getLogEvents hands out a copy of the log.
 */
package net.dalsalix.mc.nfc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.dalsalix.mc.model.NdefEvent;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;

public class NfcLogger
{
    /**
     * Log capacity; addEvent drops the oldest events beyond this count.
     */
    private static final int MAX_NUMBER_OF_EVENTS = 100;

    /**
     * Shared by all wrappers; every access synchronizes on this list itself.
     */
    private static final LinkedList<NdefEvent> logEvents = new LinkedList<>();

    /**
     * Counter shared by both applyLogging overloads, so NDEF and ISO-DEP wrappers draw from one
     * sequence; the first wrapper gets 0, the next 1.
     */
    private static int sequenceNo = 0;

    /**
     * A null connection yields null and consumes no sequence number. On the returned wrapper,
     * connect, close, getNdefMessage and writeNdefMessage produce events, while
     * getCachedNdefMessage, describe and getMaxSize pass straight through.
     */
    public static NdefConnection applyLogging(final NdefConnection inner)
    {
        if (inner == null) {
            return null;
        }

        final int thisSequenceNo = sequenceNo++;

        return new NdefConnection()
        {
            // result starts as writeData, so a failed write still logs the bytes it tried to
            // write; for the other calls writeData is null.
            private byte[] execute(String name, String details, byte[] writeData, Func<byte[], IOException> action) throws IOException
            {
                Date eventTime = new Date();
                // Date gives the wall-clock time of the event, nanoTime the monotonic start used
                // for the duration.
                long ticks = System.nanoTime();
                byte[] result = writeData;
                boolean success = false;

                Exception thrown = null;
                try {
                    result = action.invoke();
                    success = true;
                    return result;
                } catch (IOException | RuntimeException e) {
                    thrown = e;
                    throw e;
                } finally {
                    long elapsed = System.nanoTime() - ticks;

                    // Runs after both return and throw, so failures are logged too. Times are in
                    // milliseconds: a call taking 2,500,000 ns logs 2.5. The two nulls fill the
                    // positions the ISO-DEP wrapper uses for its bytes; result goes in the
                    // position that wrapper leaves null.
                    NfcLogger.addEvent(
                        new NdefEvent(
                            thisSequenceNo,
                            eventTime,
                            ticks / 1e6,
                            elapsed / 1e6f,
                            success,
                            null,
                            null,
                            result,
                            name,
                            thrown == null ? null : thrown.toString(),
                            details));
                }
            }

            @Override
            public void connect() throws IOException
            {
                // describe() here is the wrapper's own, so the details start with "NfcLogger->".
                this.execute("connect", describe(),
                        null,
                        new Func<byte[], IOException>()
                        {
                            @Override
                            public byte[] invoke() throws IOException
                            {
                                inner.connect();

                                // The cached message is returned only so it appears as the event's
                                // data; connect itself still returns nothing.
                                return inner.getCachedNdefMessage();
                            }
                        });
            }

            @Override
            public void close() throws IOException
            {
                this.execute("close", null,
                    null,
                    new Func<byte[], IOException>()
                    {
                        @Override
                        public byte[] invoke() throws IOException
                        {
                            inner.close();
                            return null;
                        }
                    });
            }

            @Override
            public byte[] getCachedNdefMessage()
            {
                return inner.getCachedNdefMessage();
            }

            @Override
            public byte[] getNdefMessage() throws IOException
            {
                // Logs the message read; on failure the logged data stays null.
                return this.execute("get", null,
                        null,
                        new Func<byte[], IOException>()
                        {
                            @Override
                            public byte[] invoke() throws IOException
                            {
                                return inner.getNdefMessage();
                            }
                        });
            }

            @Override
            public void writeNdefMessage(final byte[] msg) throws IOException
            {
                this.execute("write", null,
                        msg,
                        new Func<byte[], IOException>()
                        {
                            @Override
                            public byte[] invoke() throws IOException
                            {
                                inner.writeNdefMessage(msg);
                                // Returning msg makes the written bytes the logged data.
                                return msg;
                            }
                        });
            }

            @Override
            public String describe()
            {
                return "NfcLogger->" + inner.describe();
            }

            @Override
            public int getMaxSize() {
                return inner.getMaxSize();
            }
        };
    }

    /**
     * Same contract as the NDEF overload: null in, null out, no sequence number consumed.
     */
    public static IsoDepConnection applyLogging(final IsoDepConnection inner)
    {
        if (inner == null) {
            return null;
        }

        final int thisSequenceNo = sequenceNo++;

        return new IsoDepConnection()
        {
            private byte[] execute(String name, String details, byte[] transmitData, Func<byte[], IOException> action) throws IOException
            {
                Date eventTime = new Date();
                long ticks = System.nanoTime();
                // Unlike the NDEF variant, result starts null; the sent bytes are logged
                // separately through transmitData.
                byte[] result = null;
                boolean success = false;

                Exception thrown = null;
                try {
                    result = action.invoke();
                    success = true;
                    return result;
                } catch (IOException | RuntimeException e) {
                    thrown = e;
                    throw e;
                } finally {
                    long elapsed = System.nanoTime() - ticks;

                    // transmitData and result take the two positions the NDEF wrapper leaves null,
                    // and the position it fills is null here.
                    NfcLogger.addEvent(
                        new NdefEvent(
                            thisSequenceNo,
                            eventTime,
                            ticks / 1e6,
                            elapsed / 1e6f,
                            success,
                            transmitData,
                            result,
                            null,
                            name,
                            thrown == null ? null : thrown.toString(),
                            details));
                }
            }

            @Override
            public void connect() throws IOException
            {
                this.execute("connect", describe(),
                        null,
                        new Func<byte[], IOException>()
                        {
                            @Override
                            public byte[] invoke() throws IOException
                            {
                                inner.connect();
                                return null;
                            }
                        });
            }

            @Override
            public byte[] transceive(final byte[] data) throws IOException
            {
                // Logs the command bytes and, on success, the response.
                return this.execute("transceive", null,
                        data,
                        new Func<byte[], IOException>()
                        {
                            @Override
                            public byte[] invoke() throws IOException
                            {
                                return inner.transceive(data);
                            }
                        });
            }

            @Override
            public void close() throws IOException
            {
                this.execute("close", null,
                        null,
                        new Func<byte[], IOException>()
                        {
                            @Override
                            public byte[] invoke() throws IOException
                            {
                                inner.close();
                                return null;
                            }
                        });
            }

            @Override
            public int getTimeout()
            {
                return inner.getTimeout();
            }

            @Override
            public void setTimeout(int timeout)
            {
                inner.setTimeout(timeout);
            }

            @Override
            public String describe()
            {
                // The prefix differs from the NDEF wrapper's, so the connect details tell the two
                // kinds apart.
                return "NfcDataConnectionLogger->" + inner.describe();
            }
        };
    }

    /**
     * Appends, then trims from the front, so the 101st event evicts the first. Package-private, so
     * only code in this package adds events.
     */
    static void addEvent(NdefEvent event)
    {
        synchronized (logEvents) {
            logEvents.add(event);

            while (logEvents.size() > MAX_NUMBER_OF_EVENTS) {
                logEvents.removeFirst();
            }
        }
    }

    /**
     * Copies under the lock, so callers may iterate without locking and later events do not appear
     * in the returned list.
     */
    public static List<NdefEvent> getLogEvents()
    {
        synchronized (logEvents) {
            return new ArrayList<>(logEvents);
        }
    }
}

/*
 * Lets tests wait for work done by other threads without fixed sleeps: a check is polled until it
 * matches, and JUnit fails the test if it never does.
 */
package pw.jalvaro.test;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

/**
 * Bounded waits for what other threads bring about.
 */
public final class Poll
{
    private Poll()
    {
    }
    
    /** Asks every 20 ms, for at most 15 s, until the answer equals the expected one; then asserts it. */
    public static <T> void waitFor(T expected, Callable<T> actual) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // The check is asked once more after the loop, so a match at the last moment passes and a
        // timeout reports the latest actual value.
        assertEquals(expected, actual.call());
    }
}

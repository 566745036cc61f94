package com.galvedex.print.queue;

import com.galvedex.print.task.PrintTask2;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writers and the reader share this one queue. ConcurrentLinkedQueue lets them add and poll
 * without a lock.
 */
public class PrintQueues {
    /**
     * Writes and queries on the serial port waiting for the printer's reply, oldest first.
     */
    public static ConcurrentLinkedQueue<PrintTask2> resultQueue = new ConcurrentLinkedQueue<>();
}

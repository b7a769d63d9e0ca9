package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.util.RunningMean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Periodically write a progress indicator to STDERR.
 * This task can be cancelled at any time, and will stop
 * the updates, write a final summary message to the terminal, then exit.
 *
 */
public class CLIProgressIndicatorTask implements Runnable {

  /**
   * Decimal megabytes: 1,000,000 bytes, not 1,048,576.
   */
  private static final double BYTES_PER_MB = 1000000.0;
  private static final double MILLISEC_PER_SEC = 1000.0;

  private static final int UPDATE_RATE = 1000;   // milliseconds
  /**
   * The queue is bounded, so a producer's put blocks once 100 messages wait; the loop below drains
   * or clears it every tick to keep producers moving.
   */
  private static final int CAPACITY = 100;       // number of messages
  private BlockingQueue<String> messageQueue;

  private RunningMean meanMBPerSec;
  private long bytesIn;
  private long bytesOut;
  private long pings;
  private double startTime;
  private double lastBytes;
  private double lastTime;

  private boolean verbose;
  private volatile boolean cancel = false;

  private int charCount = 0;

  /**
   * Constructor.
   */
  public CLIProgressIndicatorTask(final boolean verbose) {
    this.verbose = verbose;

    this.messageQueue = new LinkedBlockingQueue<String>(CAPACITY);

    this.bytesIn = 0;
    this.bytesOut = 0;
    this.pings = 0;
    this.startTime = new Date().getTime();
    this.lastTime = startTime;
    this.lastBytes = 0;
    this.meanMBPerSec = new RunningMean(60);
  }

  /**
   * run.
   */
  @Override
  public void run() {
    try {
      if (verbose) System.err.println(Thread.currentThread() + " :: CLIProgressIndicatorTask (Launch)");
      // Stops on interrupt or after cancel(); the final summary below is printed only after a
      // normal exit from this loop.
      while (! Thread.interrupted() && ! cancel) {
        if (verbose) {
          System.err.print(queuedMessages());
          System.err.print(progressString());
        } else {
          // Without verbose output, messages are still discarded each tick so the bounded queue
          // never fills.
          messageQueue.clear();
        }
        // An interrupt during this sleep goes straight to the catch block, skipping the final
        // summary.
        Thread.sleep(UPDATE_RATE);
      }

      if (verbose) {
        System.err.print(queuedMessages());
        System.err.print(finalMessage());
        System.err.println(Thread.currentThread() + " :: CLIProgressIndicatorTask (Terminate)");
      } else {
        // Drains any remaining messages without printing them.
        queuedMessages();
      }

    } catch(InterruptedException e) {
      System.err.println("CLIProgressIndicatorTask interrupted");
    } catch (Exception e) {
      System.err.println("CLIProgressIndicatorTask: Error: " + e);
      System.exit(1);
    }
  }

  /**
   * Set cancellation status to true.
   */
  public synchronized void cancel() {
    this.cancel = true;
  }

  /**
   * Add a ping to the internal counter.
   */
  public synchronized void addPing() {
    this.pings++;
  }

  /**
   * Add input bytes to sum.
   * @param bytes Number of bytes to add.
   */
  public synchronized void addBytes(final long bytes) {
    this.bytesIn += bytes;
  }

  /**
   * Add output bytes to sum.
   * @param bytes Number of bytes to add.
   */
  public synchronized void removeBytes(final long bytes) {
    this.bytesOut += bytes;
  }

  /**
   * Accessor.
   *
   * @return the messageQueue
   */
  public BlockingQueue<String> messageQueue() {
    return messageQueue;
  }

  /**
   * Return a string containing queued messages, or
   * an empty string if there are none.
   *
   * @return String
   * @throws InterruptedException
   */
  private synchronized String queuedMessages()
      throws InterruptedException {
    StringBuilder sb = new StringBuilder();
    // %n yields the platform line separator.
    String nl = String.format("%n");
    if (messageQueue.size() > 0) {
      sb.append(nl);
      List<String> msg = new ArrayList<String>();
      messageQueue.drainTo(msg);
      for (String s : msg) {
        sb.append(s).append(nl);
      }
    }
    return sb.toString();
  }

  /**
   * Compose a final message.
   * @return String
   */
  private synchronized String finalMessage() {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("Total Bytes Processed (Mb): %.1f%n", totalMbProcessed()));
    sb.append(String.format("Total Running Time (min):   %.1f%n", totalTime() / 60.0));
    sb.append(String.format("Total Pings Processed:      %d%n",   pings));
    sb.append(String.format("%n"));
    sb.append(String.format("Throughput (Mb/s):    %.1f%n",   mbPerSec()));
    sb.append(String.format("Throughput (Pings/s): %.1f%n",   pingsPerSec()));
    return sb.toString();
  }

  /**
   * Compose a progress string for STDERR.
   *
   * NOTE: the trailing carriage return keeps status updates on one line.
   *
   * @return a String.
   */
  private synchronized String progressString() {
    String c;
    if (paused()) {
      // The remainder cycles 0..3 to animate a spinner; once charCount overflows it can turn
      // negative, and those values fall through to the default case.
      switch (charCount++ % 4) {
        case 0:  c = "|"; break;
        case 1:  c = "/"; break;
        case 2:  c = "-"; break;
        case 3:  c = "\\"; break;
        default: c = "*"; break;
      }
      return String.format("Program has paused processing..........................................%s\r", c);
    }

    // %% prints a literal percent sign; the trailing spaces overwrite leftovers from a longer
    // previous line before \r returns to column 0.
    return String.format("Processed %.1f Mb of %.1f Mb at %.1f Mb/s (%.1f%%) ETC: %.1f min         \r",
        totalMbProcessed(),
        bytesIn / BYTES_PER_MB,
        recentProcessingRate(),
        percentDone(),
        estimatedMinutesRemaining());
  }

  /**
   * Check for paused status.
   * If this function returns true, then the program may have hung.
   * @return true if bytes processed hasn't changed since last timestep.
   */
  private synchronized boolean paused() {
    // lastBytes is updated only by recentProcessingRate, so this compares against the previous
    // tick; before any output both are 0 and it reports paused.
    return bytesOut == lastBytes;
  }

  /**
   * @return a double.
   */
  private synchronized double percentDone() {
    // Example: 25 MB written of 100 MB read gives 25.0.
    return (double) bytesOut / bytesIn * 100.0;
  }

  /**
   * @return a double.
   */
  private synchronized double totalMbProcessed() {
    return bytesOut / BYTES_PER_MB;
  }

  /**
   * @return a double.
   */
  private synchronized double totalTime() {
    double now = new Date().getTime();
    // Seconds since construction; for example, 90,000 ms elapsed gives 90.0.
    return (now - startTime) / MILLISEC_PER_SEC;
  }

  /**
   * @return a double.
   */
  private double mbPerSec() {
    // Not synchronized itself; each call it makes takes the lock separately.
    return  totalMbProcessed() / totalTime();
  }

  /**
   * @return a double.
   */
  private synchronized double recentProcessingRate() {
    double currentTime = new Date().getTime();
    // Example: 5 MB written over 2 s adds a rate of 2.5 Mb/s to the running mean.
    double delt = (currentTime - lastTime) / MILLISEC_PER_SEC;
    double delBytes = (bytesOut - lastBytes) / BYTES_PER_MB;
    // A zero interval adds no sample, so the mean is not pushed to infinity.
    if (delt > 0) {
      double meanRate = delBytes / delt;
      meanMBPerSec.addValue(meanRate);
    }
    lastTime = currentTime;
    lastBytes = bytesOut;
    return meanMBPerSec.getMean();
  }

  /**
   * Estimate the time remaining for processing.
   * @return the time remaining in minutes
   */
  private synchronized double estimatedMinutesRemaining() {
    double workLeft = (bytesIn - bytesOut) / BYTES_PER_MB;
    // Uses the mean rate that recentProcessingRate() has just updated this tick. Example: 300 MB
    // left at 5 Mb/s gives 1.0 min.
    double rate = meanMBPerSec.getMean();
    return workLeft / rate / 60.0;
  }

  /**
   * @return a double.
   */
  private synchronized double pingsPerSec() {
    return pings / totalTime();
  }

}

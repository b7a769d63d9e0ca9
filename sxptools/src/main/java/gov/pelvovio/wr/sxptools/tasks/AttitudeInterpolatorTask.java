/*
 * Runs the attitude interpolation stage of a queue pipeline on its own thread. Blocks are taken
 * from inQueue. Pings go through the AttitudeInterpolator, and other blocks are forwarded
 * unchanged. A PoisonPill stops the loop after its latch is counted down and it is passed on, so
 * later stages stop too.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

/**
 * Class that takes a ping Stream and applies attitude interpolation and
 * then sends the result on an output ping Stream.
 */
public class AttitudeInterpolatorTask implements Runnable {

    private final BlockingQueue<BinaryBlock> inQueue;
    private final BlockingQueue<BinaryBlock> outQueue;
    private final BlockingQueue<String> messageQueue;
    private final AttitudeInterpolator interp;

    /**
     * Constructor.
     * 
     * @param inQueue
     * @param outQueue 
     * @param messageQueue
     */
    public AttitudeInterpolatorTask(BlockingQueue<BinaryBlock> inQueue,
            BlockingQueue<BinaryBlock> outQueue,
            BlockingQueue<String> messageQueue) {

        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.messageQueue = messageQueue;
        this.interp = new AttitudeInterpolator();
    }

    @Override
    public void run() {

        try {
            messageQueue.put(Thread.currentThread()
                    + " :: AttitudeInterpolationTask (Launch)");

            while (!Thread.interrupted()) {
                BinaryBlock block = inQueue.take();

                switch (block.blockId()) {
                    case PoisonPill.BLOCKID:
                        messageQueue.put(Thread.currentThread()
                                + " :: AttitudeInterpolationTask (Terminate)");
                        ((PoisonPill) block).countDown();
                        outQueue.put(block);
                        return;
                    case Ping.BLOCKID:
                        Ping ping = (Ping) block;

                        // A ping mode outside the range SONAR_SEL_SINGLE to SONAR_SEL_SIM ends the
                        // whole process with exit status 1, not just this thread.
                        if (ping.pingMode() < Ping.SONAR_SEL_SINGLE || Ping.SONAR_SEL_SIM < ping.pingMode()) {
                            System.err.printf("AttitudeInterpolationTask: "
                                    + "error: unsupported pingMode %d in line %s.%n",
                                    ping.pingMode(), ping.lineName());

                            System.exit(1);
                        }

                        interp.addPing(ping);

                        // A ping is sent on only once the buffer is full, so early pings give no
                        // output on arrival. Each output is the buffer's centre ping, which lags
                        // the ping just added. Non-ping blocks are forwarded at once and can
                        // therefore move ahead of pings still held in the buffer.
                        if (interp.isReadyToInterpolate()) {
                            outQueue.put(interp.getAttributedPing());
                        }
                        break;
                    default:
                        outQueue.put(block);
                        break;
                }
            }
        } catch (InterruptedException e) {
            // Interruption ends the thread with only a message and no pill forwarded; any other
            // exception exits the process.
            System.err.println("AttitudeInterpolatorTask interrupted.");
        } catch (Exception e) {
            System.err.println("AttitudeInterpolator: Error: " + e);
            System.exit(1);
        }
    }
}

/*
 * Reads an SXP file block by block and puts the usable blocks on a queue for the next stage.
 * Corrupt blocks are skipped. Ping and Ping2 blocks become Ping objects stamped with the file
 * name, and are then dropped if their ping number does not advance or their time goes backwards.
 * Every other block is queued unchanged. Each skipped block's bytes come off the progress total,
 * and a warning goes to the progress message queue. When the file runs out it is closed, and the
 * poison pill is counted down and queued behind the data as the end marker.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.CorruptBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Ping2;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

import java.util.concurrent.BlockingQueue;

public class SxpFileReaderTask implements Runnable {

    private final SxpFile inFile;
    private final BlockingQueue<BinaryBlock> queue;
    private final CLIProgressIndicatorTask progress;
    private final PoisonPill poisonPill;

    public SxpFileReaderTask(BlockingQueue<BinaryBlock> queue, CLIProgressIndicatorTask progress, SxpFile inFile, PoisonPill poisonPill) {
        this.inFile = inFile;
        this.queue = queue;
        this.progress = progress;
        this.poisonPill = poisonPill;
    }

    public void run() {
        try {
            this.progress.messageQueue().put(Thread.currentThread() + " :: SxpFileReaderTask (Launch)");
            this.progress.messageQueue().put(Thread.currentThread() + String.format(" :: Opening %s for processing.", this.inFile.getName()));

            this.inFile.open();

            // The time trackers start at zero and only grow, so a ping with a negative time is
            // always skipped.
            double lastPortTime = 0.0;
            double lastStbdTime = 0.0;
            // Starts at -1 so that ping number 0 is accepted as a first ping.
            long lastPingNum = -1;

            // One-shot flags: each of these warnings prints once per run of this task, not once
            // per ping.
            boolean printPingMode = true;
            boolean printPingConvert = true;

            for (BinaryBlock block : this.inFile) {

                if (CorruptBlock.isCorrupt(block)) {
                    progress.messageQueue().put(
                            String.format(Thread.currentThread() + " :: Warning: Skipping corrupt block in %s (%d bytes)", this.inFile.getName(), block.blockSize()));
                    progress.removeBytes(block.blockSize());
                    continue;
                }

                if (Ping.isPing(block) || Ping2.isPing2(block)) {

                    Ping ping;
                    // Ping2 blocks are rebuilt in the Ping layout, so everything queued as a ping
                    // is a Ping.
                    if (Ping2.isPing2(block)) {
                        if (printPingConvert) {
                            progress.messageQueue().put(String.format(Thread.currentThread() + " :: Warning: Converting Ping2 to Ping1 in %s", this.inFile.getName()));
                            printPingConvert = false;
                        }
                        ping = (new Ping.Builder((Ping2) block).lineName(inFile.getName()).build());
                    } else {
                        ping = (new Ping.Builder((Ping) block).lineName(inFile.getName()).build());
                    }

                    // A number at or below the last kept one counts as a duplicate, so pings that
                    // arrive out of order are dropped too.
                    if (ping.pingNum() <= lastPingNum) {
                        progress.messageQueue().put(
                                String.format(Thread.currentThread() + " :: Warning: Skipping duplicate ping in %s number: %d", ping.lineName(), ping.pingNum()));
                        progress.removeBytes(ping.blockSize());
                        continue;
                    } else {
                        lastPingNum = ping.pingNum();
                        // Ping numbers wrap after 65535, and resetting to -1 lets the next number,
                        // 0, pass; for example 65534, 65535, 0 are all kept.
                        if (lastPingNum == 65535L) {
                            lastPingNum = -1;
                        }
                    }

                    // Pings with the sonar selection off get a transmit status by side: 0x0007 for
                    // port and 0x000F otherwise. Each status goes into a newly built Ping.
                    if (ping.pingMode() == Ping.SONAR_SEL_OFF) {

                        if (ping.isPortTxer()) {
                            ping = new Ping.Builder(ping).txStatus(0x0007).build();
                        } else {
                            ping = new Ping.Builder(ping).txStatus(0x000F).build();
                        }

                        if (printPingMode) {
                            progress.messageQueue().put(
                                    String.format(Thread.currentThread() + " :: Warning: Setting PingMode in line %s to %d", ping.lineName(), ping.pingMode()));
                            printPingMode = false;
                        }
                    }

                    // In this mode port and starboard keep separate clocks, and a repeated time is
                    // rejected; for example, port times 5, 5, 6 keep the first 5 and the 6.
                    if (ping.pingMode() == Ping.SONAR_SEL_SIM) {
                        if (ping.isPortTxer()) {
                            if (ping.time() <= lastPortTime) {
                                progress.messageQueue().put(
                                        String.format(Thread.currentThread() + " :: Warning: Skipping ping in %s with invalid time stamp: %d", ping.lineName(), ping.pingNum()));
                                progress.removeBytes(ping.blockSize());
                                continue;
                            } else {
                                lastPortTime = ping.time();
                            }
                        } else {
                            if (ping.time() <= lastStbdTime) {
                                progress.messageQueue().put(
                                        String.format(Thread.currentThread() + " :: Warning: Skipping ping in %s with invalid time stamp: %d", ping.lineName(), ping.pingNum()));
                                progress.removeBytes(ping.blockSize());
                                continue;
                            } else {
                                lastStbdTime = ping.time();
                            }
                        }
                    } else {
                        // All other modes use the single lastPortTime clock for both sides, and an
                        // equal time is allowed; for example, times 5, 5, 4 keep both 5s and drop
                        // the 4.
                        if (ping.time() < lastPortTime) {
                            progress.messageQueue().put(
                                    String.format(Thread.currentThread() + " :: Warning: Skipping ping in %s with invalid time stamp: %d", ping.lineName(), ping.pingNum()));
                            progress.removeBytes(ping.blockSize());
                            continue;
                        } else {
                            lastPortTime = ping.time();
                        }
                    }

                    this.queue.put(ping);

                } else {
                    this.queue.put(block);
                }
            }

            progress.messageQueue().put(String.format(Thread.currentThread() + " :: Closing %s. All data in queue.", this.inFile.getName()));
            progress.messageQueue().put(String.format(Thread.currentThread() + " :: SxpFileReaderTask (Terminate)."));
            this.inFile.close();

            // The pill is counted down before it is queued, and only after every data block is
            // already in the queue.
            this.poisonPill.countDown();
            this.queue.put(this.poisonPill);

        } catch (InterruptedException e) {
            // An interrupt ends the read without closing the file or queuing the pill.
            System.err.println(Thread.currentThread() + " :: SxpFileReaderTask interrupted.");
        } catch (Exception e) {
            // Any other failure, such as an error while opening or reading the file, stops the
            // whole JVM with status 1.
            System.err.println(Thread.currentThread() + " :: SxpFileReaderTask: Error: " + e);
            System.exit(1);
        }
    }
}

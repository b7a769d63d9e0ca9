/*
 * Checks that SxpFile reads back, block by block, what SxpTestFiles.Writer lays down. One test
 * writes a header, a Ping, an unknown block and a Ping2, iterates over them and compares each
 * field with what was written. The other cuts the last byte off a file and expects the iterator to
 * report the damage as an UncheckedIOException.
 */
package gov.pelvovio.wr.sxptools.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.SxpTestFiles.PingData;
import gov.pelvovio.wr.sxptools.SxpTestFiles.SampleData;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SxpFileTest {

    @TempDir
    File dir;

    @Test
    void everyBlockAndSampleReadsBackIntact() throws Exception {
        // Builds a starboard swath (txNo 2) of three samples 0.5 apart at depth 20, with amps
        // 40000 to 40002. These are above 32767, so the unsigned 16-bit read is exercised.
        PingData p = SxpTestFiles.swathPing(7, 1.2e9, 2, 30.0, 3, 0.5, 20.0, 40000);
        p.roll = 1.5;
        p.pitch = -2.0;
        p.height = 0.25;
        p.tide = 0.75;
        // Sample 1 becomes rejected, and sample 2 carries the largest uint16 procAmp.
        p.samples.get(1).status = 0;
        p.samples.get(2).procAmp = 65535;
        PingData p2 = SxpTestFiles.swathPing(8, 1.2e9 + 0.5, 1, 30.0, 2, 0.5, 21.0, 100);
        p2.samples.get(0).tpu = 0.125;
        p2.txOffsetPitch = 3.0;
        File f = new File(dir, "a.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            w.header(3, 4).ping(p).unknown(99, new byte[] {1, 2, 3}).ping2(p2);
        }

        SxpFile sxp = new SxpFile(f);
        sxp.open();
        List<BinaryBlock> blocks = new ArrayList<BinaryBlock>();
        for (BinaryBlock b : sxp) {
            blocks.add(b);
        }
        sxp.close();
        // The reader must account for every byte, including the unknown block's 3-byte body.
        assertEquals(f.length(), sxp.bytesRead());
        assertEquals(4, blocks.size());

        FileHeader h = (FileHeader) blocks.get(0);
        assertEquals(3, h.softwareVersion());
        assertEquals(4, h.fileFormatVersion());

        Ping ping = (Ping) blocks.get(1);
        assertEquals("line", ping.lineName());
        assertEquals(7, ping.pingNum());
        assertEquals(1.2e9, ping.time());
        assertEquals(p.posnE, ping.posnE());
        assertEquals(p.posnN, ping.posnN());
        assertEquals(1.5, ping.roll());
        assertEquals(-2.0, ping.pitch());
        assertEquals(30.0, ping.heading());
        assertEquals(0.25, ping.height());
        assertEquals(0.75, ping.tide());
        assertEquals(1500.0, ping.sos());
        assertTrue(ping.isStbdTxer());
        // The default txStatus 0x07 must come back as ping mode 3.
        assertEquals(3, ping.pingMode());
        assertEquals(234000.0, ping.frequency());
        // Matches the size field Writer wrote, 256 + 40 × 3 = 376, so blockSize excludes the block
        // id and size words.
        assertEquals(256 + 3 * Sample.blockSize(), ping.blockSize());
        for (int i = 0; i < 3; i++) {
            SampleData want = p.samples.get(i);
            Sample got = ping.samples().get(i);
            assertEquals(want.sampNum, got.sampNum());
            assertEquals(want.x, got.x());
            assertEquals(want.y, got.y());
            assertEquals(want.z, got.z());
            assertEquals(want.amp, got.amp());
            assertEquals(want.procAmp, got.procAmp());
            assertEquals(want.status == 0, got.isRejected());
        }

        UnknownBlock u = (UnknownBlock) blocks.get(2);
        assertEquals(99, u.blockId());
        // An unknown block's size is just its body length.
        assertEquals(3, u.blockSize());

        Ping2 ping2 = (Ping2) blocks.get(3);
        assertEquals(8, ping2.pingNum());
        // p2 was built with txNo 1, the port transducer.
        assertTrue(ping2.isPortTxer());
        assertEquals(3.0, ping2.txOffsetPitch());
        Sample2 s2 = ping2.samples().get(0);
        assertEquals(0.125, s2.tpu());
        assertEquals(p2.samples.get(0).y, s2.y());
        assertEquals(100, s2.amp());
        assertFalse(s2.isRejected());
        // swathPing gives sample i the amp 100 + i.
        assertEquals(101, ping2.samples().get(1).amp());
    }

    @Test
    void trailingBytesReachTheCallerAsAnError() throws Exception {
        File f = new File(dir, "b.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            // The last block is an empty unknown block, only its 8-byte id and size, so cutting
            // one byte leaves its size field short.
            w.header(3, 4).unknown(99, new byte[] {1, 2, 3}).unknown(5, new byte[0]);
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(f.length() - 1);
        }

        SxpFile sxp = new SxpFile(f);
        sxp.open();
        Iterator<BinaryBlock> it = sxp.iterator();
        assertTrue(it.next() instanceof FileHeader);
        assertTrue(it.next() instanceof UnknownBlock);
        // Bytes remain, so the iterator must still promise a block and then fail in next, rather
        // than ending the iteration quietly.
        assertTrue(it.hasNext());
        assertThrows(UncheckedIOException.class, it::next);
        sxp.close();
    }
}

package gov.pelvovio.wr.sxptools;

import gov.pelvovio.wr.io.BinaryOutputStream;
import gov.pelvovio.wr.io.LittleEndianOutputStream;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes SXP files for tests, field by field in the file layout: a file header, Ping (40) and
 * Ping2 (82) blocks with their samples, and unknown blocks.
 */
public final class SxpTestFiles {

    public static final int HEADER_ID = 31392223;

    private SxpTestFiles() {
    }

    /** Something that prints, such as a program's main. */
    public interface Printer {
        void run() throws Exception;
    }

    /** Runs printer and returns what it wrote to standard output. */
    public static String printedBy(Printer printer) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            printer.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** One sample record; tpu is written for Ping2 samples only. */
    public static final class SampleData {
        public int sampNum;
        public double x; // northing
        public double y; // easting
        public double z; // depth
        public double tpu;
        public int amp;
        public int procAmp;
        public int status = 1;

        public SampleData(int sampNum, double x, double y, double z, int amp) {
            this.sampNum = sampNum;
            this.x = x;
            this.y = y;
            this.z = z;
            this.amp = amp;
        }
    }

    /** The fixed fields of a ping, with defaults inside Ping.Builder's ranges. */
    public static final class PingData {
        public String lineName = "line";
        public long pingNum;
        public double time = 1.0e9; // 2001
        public int noTxers = 2;
        public double posnE = 500000.0;
        public double posnN = 4000000.0;
        public double roll;
        public double pitch;
        public double heading;
        public double height;
        public double tide;
        public double sos = 1500.0;
        public int txNo = 1;
        public int txStatus = 0x07; // active, ping mode 3
        public double frequency = 234000.0;
        public double txOffsetWaterdepth;
        public double txOffsetPitch;
        public List<SampleData> samples = new ArrayList<SampleData>();
    }

    /**
     * A ping at (posnE, posnN) whose samples run outward from nadir, perpendicular to the heading:
     * to port for txNo 1, to starboard otherwise. Sample i lies (i + 1) * spacing from nadir at
     * the given depth, with amplitude amp + i.
     */
    public static PingData swathPing(long pingNum, double time, int txNo, double heading,
            int nSamples, double spacing, double depth, int amp) {
        PingData p = new PingData();
        p.pingNum = pingNum;
        p.time = time;
        p.txNo = txNo;
        p.heading = heading;
        double side = txNo == 1 ? -1.0 : 1.0;
        double h = Math.toRadians(heading);
        for (int i = 0; i < nSamples; i++) {
            double d = side * (i + 1) * spacing;
            p.samples.add(new SampleData(i, p.posnN - d * Math.sin(h), p.posnE + d * Math.cos(h),
                    depth, amp + i));
        }
        return p;
    }

    /** Writes p alone into file and reads it back as the Ping the programs see. */
    public static Ping readBack(File file, PingData p) throws IOException {
        try (Writer w = new Writer(file)) {
            w.ping(p);
        }
        SxpFile sxp = new SxpFile(file);
        sxp.open();
        Ping ping = (Ping) sxp.iterator().next();
        sxp.close();
        return ping;
    }

    /** Writes blocks one after another into a new file. */
    public static final class Writer implements Closeable {
        private final BinaryOutputStream out;

        public Writer(File file) throws IOException {
            out = new LittleEndianOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));
        }

        public Writer header(int softwareVersion, int formatVersion) throws IOException {
            out.writeInt32(HEADER_ID);
            out.writeInt32(8);
            out.writeInt32(softwareVersion);
            out.writeInt32(formatVersion);
            return this;
        }

        public Writer unknown(int blockId, byte[] body) throws IOException {
            out.writeInt32(blockId);
            out.writeInt32(body.length);
            out.write(body);
            return this;
        }

        public Writer ping(PingData p) throws IOException {
            return ping(p, false);
        }

        public Writer ping2(PingData p) throws IOException {
            return ping(p, true);
        }

        private Writer ping(PingData p, boolean ping2) throws IOException {
            int n = p.samples.size();
            out.writeInt32(ping2 ? 82 : 40);
            out.writeInt32(ping2 ? 264 + 48 * n : 256 + 40 * n);
            out.writeString(p.lineName, 40);
            out.writeUInt32(p.pingNum);
            out.writePadding(4);
            out.writeReal64(p.time);
            out.writeInt32(p.noTxers);
            out.writePadding(4);
            out.writeReal64(p.posnE);
            out.writeReal64(p.posnN);
            out.writeReal64(p.roll);
            out.writeReal64(p.pitch);
            out.writeReal64(p.heading);
            out.writeReal64(p.height);
            out.writeReal64(p.tide);
            out.writeReal64(p.sos);
            out.writeUInt8(p.txNo);
            out.writeUInt8(p.txStatus);
            out.writeUInt8(0); // txPower
            out.writePadding(1);
            out.writeInt16(0); // txAnalogGain
            out.writeUInt8(0); // noStaves
            out.writeUInt8(0); // boardType
            out.writeUInt8(0); // boardRevision
            out.writeUInt8(0); // boardSerialNumber
            out.writePadding(1);
            out.writeUInt8(0); // freq
            out.writePadding(4);
            out.writeReal64(p.frequency);
            out.writeInt16(0); // trnsTime
            out.writeInt16(0); // recvTime
            out.writeUInt8(0); // sampRate
            out.writePadding(3);
            out.writeInt32(n); // noSampsOrig
            out.writeInt32(n); // noSampsFile
            out.writeInt32(n); // noSampSlots
            out.writePadding(4);
            out.writeReal64(p.posnE); // txPosnE
            out.writeReal64(p.posnN); // txPosnN
            for (int i = 0; i < 7; i++) {
                out.writeReal64(0.0); // offsets: height .. time
            }
            out.writeReal64(p.txOffsetWaterdepth);
            if (ping2) {
                out.writeReal64(p.txOffsetPitch);
            }
            for (SampleData s : p.samples) {
                out.writeInt32(s.sampNum);
                out.writePadding(4);
                out.writeReal64(s.x);
                out.writeReal64(s.y);
                out.writeReal64(s.z);
                if (ping2) {
                    out.writeReal64(s.tpu);
                }
                out.writeInt16(s.amp);
                out.writeInt16(s.procAmp);
                out.writeUInt8(s.status);
                out.writePadding(3);
            }
            return this;
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }
}

/*
 * Reads every sxp file in the input directory and writes one CSV table of ship and towfish
 * navigation. Ping and Ping2 blocks are turned into Ping objects and thinned so that kept rows are
 * more than the delT option apart in time. Each kept row's easting and northing are
 * inverse-projected to latitude and longitude. Speed and course are derived from the previous kept
 * row. The time and position of that row are held in per-file state reset for each input file.
 */
package tordalix;

import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Ping2;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.util.DirFilter;

import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main {

    public static void main(String[] argv) throws Exception {
        Options opts = new Options(argv);
        
        // The DirFilter pattern selects sxp files; listFiles returns null when the input path is
        // not a readable directory, so both null and empty lead to exit.
        File[] inFiles = opts.inDir().listFiles(new DirFilter(".*sxp"));

        if (inFiles == null || inFiles.length < 1) {
            System.err.printf("tordalix.jar: error: input directory %s contains no sxp files!%n", opts.inDir());
            System.exit(1);
        }

        File outFile = new File(opts.outFile());
        // Existing output is never overwritten; the run stops before any file is opened for
        // writing.
        if (outFile.exists()) {
            System.err.printf("tordalix.jar: error: output file %s already exists. Aborting!%n", outFile.getName());
            System.exit(1);
        }
        
        BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
        String nl = System.getProperty("line.separator");
        out.write("Date,Time,ShipLat,ShipLon,FishLat,FishLon,Speed,ShipHeading,ShipCourse,ShipDepth,Line,FishDataAgeMs,FishHeading,FishPitch,FishRoll,FishAltitude,FishPresDepth,FishWaterDepth");
        out.write(nl);
        // The pattern puts a comma between date and time, so one formatted value fills both the
        // Date and Time columns.
        SimpleDateFormat yoNavDateFormat = new SimpleDateFormat("MM/dd/yy,HH:mm:ss");
        
        // The projection is read once from the named projection file and reused for every input
        // file and both positions per row.
        Projection proj = ProjectionFactory.readProjectionFile(opts.projFile(), opts.projName());
        for (File f : inFiles) {
            SxpFile sxp = new SxpFile(f);
            if (sxp.exists()) {
                System.err.println("Processing navigation for line: " + f);
                sxp.open();
            } else {
                System.err.println("welledor.jar: Error: cannot open " + f);
                System.exit(1);
            }
            // Reset per file so speed and course never span two lines; oldT of 0 marks that no row
            // has been written yet.
            long oldT = 0;
            double oldShipX = 0;
            double oldShipY = 0;
            for (BinaryBlock block : sxp) {
                if (Ping.isPing(block) || Ping2.isPing2(block)) {
                    Ping ping;
                    if (Ping2.isPing2(block)) {
                        // Ping2 blocks become a Ping, so the rest of the loop handles one type.
                        Ping2 ping2 = new Ping2.Builder((Ping2) block).lineName(f.getName()).build();
                        ping = new Ping.Builder(ping2).build();
                    } else {
                        ping = new Ping.Builder((Ping) block).lineName(f.getName()).build();
                    }
                    // ping.time() is scaled to milliseconds for Date, e.g. 12.3456 becomes 12346.
                    long newT = Math.round(ping.time() * 1000.0);
                    // Strictly greater: with delT 1.0, a ping exactly 1000 ms after the last kept
                    // row is skipped.
                    if (newT - oldT > (opts.delT() * 1000.0)) {
                        // The first row of a file has no earlier row to measure from: its speed is 0
                        // and its course is the heading.
                        boolean firstRow = oldT == 0;
                        Date date = new Date(newT);
                        Point2D.Double inPoint = new Point2D.Double(ping.posnE(), ping.posnN());
                        Point2D.Double shipPosition = new Point2D.Double();
                        // Maps projected easting and northing to geographic coordinates, with x as
                        // longitude and y as latitude, as written below.
                        proj.inverseTransform(inPoint, shipPosition);
                        inPoint = new Point2D.Double(ping.txPosnE(), ping.txPosnN());
                        Point2D.Double txdrPosition = new Point2D.Double();
                        proj.inverseTransform(inPoint, txdrPosition);
                        // Distance in projected units between this ping and the last kept row;
                        // divided by delT seconds it gives speed.
                        double distance = Math.hypot(oldShipX - ping.posnE(), oldShipY - ping.posnN());
                        double delT = (newT - oldT) / 1000.0;
                        double speed = firstRow ? 0.0 : distance / delT;
                        double delX = ping.posnE() - oldShipX;
                        double delY = ping.posnN() - oldShipY;
                        // atan2 measures counterclockwise from east; 90 minus it gives a bearing
                        // clockwise from north, e.g. delX 0, delY 1 gives 0 (north).
                        double cmg = firstRow ? ping.heading() : 90.0 - (Math.atan2(delY, delX) * 180.0 / Math.PI);
                        // Java's % keeps the sign, so delX -1, delY 0 gives -90, which the loop
                        // lifts to 270 (west).
                        cmg %= 360.0;
                        while (cmg < 0.0) {
                            cmg += 360.0;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(yoNavDateFormat.format(date)).append(",");
                        sb.append(shipPosition.y).append(",");  // current latitude
                        sb.append(shipPosition.x).append(",");  // current longitude
                        sb.append(txdrPosition.y).append(",");  // current fish latitude
                        sb.append(txdrPosition.x).append(",");  // current fish longitude
                        sb.append(String.format("%.2f", speed)).append(",");
                        sb.append(String.format("%.2f", ping.heading())).append(",");
                        sb.append(String.format("%.2f", cmg)).append(",");
                        sb.append(String.format("%.2f", ping.height())).append(",");
                        sb.append(ping.lineName()).append(",");
                        sb.append(String.format("%.2f", opts.delT())).append(",");
                        sb.append(String.format("%.2f", ping.heading())).append(",");
                        sb.append(String.format("%.2f", ping.pitch())).append(",");
                        sb.append(String.format("%.2f", ping.roll())).append(",");
                        sb.append(String.format("%.2f", ping.height())).append(",");
                        sb.append(String.format("%.2f", ping.txOffsetWaterdepth())).append(",");
                        sb.append(String.format("%.2f", ping.txOffsetWaterdepth())).append(nl);
                        out.write(sb.toString());
                        // Updated only when a row is written, so the next interval is measured
                        // from the last written row, not the last ping.
                        oldT = newT;
                        oldShipX = ping.posnE();
                        oldShipY = ping.posnN();
                    }
                }
            }
            sxp.close();
        }
        // Closing flushes the buffered rows to disk.
        out.close();
    }
}

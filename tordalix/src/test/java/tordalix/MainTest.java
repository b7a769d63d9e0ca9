package tordalix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.pelvovio.wr.sxptools.SxpTestFiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    private static SxpTestFiles.PingData ping(double dt) {
        SxpTestFiles.PingData p = new SxpTestFiles.PingData();
        p.time += dt;
        p.heading = 30.0;
        return p;
    }

    @Test
    void keepsPingsMoreThanDelTAfterLastRowWithLatLon(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectory(dir.resolve("in"));
        // 0.6 is skipped; 1.2 is kept (more than 1 s after the row at 0); 2.2 is exactly 1 s after.
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(in.resolve("a.sxp").toFile())) {
            w.header(1, 1).ping(ping(0)).ping2(ping(0.6)).ping(ping(1.2)).ping2(ping(2.2)).ping(ping(3.3));
        }
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(in.resolve("b.sxp").toFile())) {
            w.header(1, 1).ping2(ping(10)).ping(ping(10.5));
        }
        File out = dir.resolve("out.csv").toFile();

        Main.main(new String[] {in.toString(), out.toString()});

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("Date,Time,ShipLat", lines.get(0).substring(0, 17));
        // Seconds of each kept row's time, by line: 1.0e9 s ends in :40.
        List<String> kept = lines.subList(1, lines.size()).stream()
                .map(l -> l.split(",")[10] + l.split(",")[1].substring(5)).sorted()
                .collect(Collectors.toList());
        assertEquals(List.of("a.sxp:40", "a.sxp:41", "a.sxp:43", "b.sxp:50"), kept);
        String[] row = lines.get(1).split(",");
        assertEquals(36.1447, Double.parseDouble(row[2]), 1e-4);
        assertEquals(-123.0, Double.parseDouble(row[3]), 1e-4);
        assertEquals(36.1447, Double.parseDouble(row[4]), 1e-4);
        assertEquals(-123.0, Double.parseDouble(row[5]), 1e-4);
        // The ship stands still: a file's first row takes the heading as its course, later rows
        // the course of no movement.
        for (String line : lines.subList(1, lines.size())) {
            String[] r = line.split(",");
            boolean first = r[1].endsWith(":40") || r[1].endsWith(":50");
            assertEquals("0.00", r[6]);
            assertEquals(first ? "30.00" : "90.00", r[8], line);
        }
    }
}

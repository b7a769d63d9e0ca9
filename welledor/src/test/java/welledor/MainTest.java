/*
 * Writes an SXP file holding a header, a ping, an unknown block with id 99 carrying three bytes,
 * and a second-type ping, then runs Main on it and checks what it prints. Only lines starting with
 * "%%", "Sample" or "PingNum" are compared, in the order they appear in the file.
 */
package welledor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.SxpTestFiles.PingData;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    File dir;

    @Test
    void printsEveryBlockWithItsSamplesInFileOrder() throws Exception {
        PingData p = SxpTestFiles.swathPing(1, 1.0e9, 1, 0.0, 1, 1.0, 10.0, 100);
        PingData p2 = SxpTestFiles.swathPing(2, 1.0e9 + 1, 2, 0.0, 1, 1.0, 11.0, 200);
        // A tpu is set only on the second ping's sample, so 0.25 shows up in the Sample2 line
        // alone.
        p2.samples.get(0).tpu = 0.25;
        File f = new File(dir, "a.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            w.header(3, 4).ping(p).unknown(99, new byte[3]).ping2(p2);
        }

        // printedBy captures the output that Main.main writes while it runs.
        String printed = SxpTestFiles.printedBy(() -> Main.main(new String[] {f.getPath()}));

        List<String> lines = Arrays.stream(printed.split("\\R"))
                .filter(l -> l.startsWith("%%") || l.startsWith("Sample") || l.startsWith("PingNum"))
                .collect(Collectors.toList());
        assertEquals(List.of(
                "%% SXP_HEADER_DATA (8 bytes)",
                "%% SBP_XYZA_PING (296 bytes)",
                "PingNum: 1",
                "Sample: 0 4000000.0 499999.0 10.0 100 0 1",
                "%% Unknown Block: 99 (3 bytes)",
                "%% SBP_XYZA_PING2 (312 bytes)",
                "PingNum: 2",
                "Sample2: 0 4000000.0 500001.0 11.0 0.25 200 0 1"), lines);
    }
}

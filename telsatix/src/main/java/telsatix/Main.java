/*
 * Reads the command-line options, then splits the named sxp file into size-limited parts over the
 * chosen ping range.
 */
package telsatix;

import java.io.File;
import java.io.IOException;

public class Main {
	public static void main(String[] args) throws IOException {
		Options opts = new Options(args);
		opts.parseCLI(args);
		
		SxpSpliter spliter = new SxpSpliter(opts.maxSize(), opts.startPing(),
			opts.endPing());
		spliter.split(new File(opts.inFile()));
	}
}

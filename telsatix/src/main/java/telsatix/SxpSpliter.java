/*
 * Copies the blocks of one sxp file, in order, into numbered part files next to it, and drops ping
 * blocks outside the inclusive startPing to endPing range. split drives the work: it iterates the
 * SxpFile, opens each part through nextName and outStream, and keeps a running byte count for the
 * current part that resets whenever a new part starts. The part counter lives in a field, so
 * numbering carries on across calls on the same instance.
 */
package telsatix;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;
import gov.pelvovio.wr.io.LittleEndianInputStream;
import gov.pelvovio.wr.io.LittleEndianOutputStream;
import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.FileHeader;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Ping2;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class SxpSpliter {
	private final long maxSize;
	private final long startPing;
	private final long endPing;
	/**
	 * Number of the last part name issued; nextName increments it before use.
	 */
	private int part = 0;
	/**
	 * Bytes written to the current part, counted as payload plus 8 per block.
	 */
	private long bytes = 0;
	private long lastPing = 0;
	/**
	 * Most recent FileHeader block read, written again at the top of every later part.
	 */
	private FileHeader fileHeader;
	
	private BinaryInputStream in;
	private BinaryOutputStream out;
	
	public SxpSpliter(long maxSize, long startPing, long endPing) {
		this.maxSize = maxSize;
		this.startPing = startPing;
		this.endPing = endPing;
	}
	
	public void split(File filename) throws IOException {

		final SxpFile sxp = new SxpFile(filename.toString());
		sxp.open();

		for (BinaryBlock block : sxp) {
			// out is null only before the first block, and that block opens part 01.
			if (out == null) {
				out = outStream(nextName(filename));
			} else if (maxSize < bytes) {
				// start a new part, repeating the file header
				out.close();
				// The size check runs before the next block is written, so a part can end past the
				// limit. With maxSize 100 and 60-byte blocks, part 01 takes two blocks (120 bytes)
				// and the third block opens part 02. The repeated header is not added to the new
				// count. With a limit of 0, every block after the first opens a new part.
				bytes = 0;
				out = outStream(nextName(filename));
				fileHeader.writeTo(out);
			}
			switch (block.blockId()) {
				case Ping.BLOCKID:
					Ping ping = (Ping)block;
					// Both ends of the range are inclusive.
					if (startPing <= ping.pingNum() && 
							ping.pingNum() <= endPing) {
						ping.writeTo(out);
					} else {
						continue;
					}
					break;
				case Ping2.BLOCKID:
					Ping2 ping2 = (Ping2)block;
					if (startPing <= ping2.pingNum() && 
							ping2.pingNum() <= endPing) {
						ping2.writeTo(out);
					} else {
						continue;
					}
					break;
				case FileHeader.BLOCKID:
					// Kept so that later parts can start with the same header.
					fileHeader = (FileHeader)block;
					fileHeader.writeTo(out);
					break;
				default:
					block.writeTo(out);
					break;
			}
			// block payload plus its 8-byte header; a dropped ping continues above and is not counted
			bytes += block.blockSize() + 8;
		}
		
		sxp.close();
		// A file without blocks opens no part.
		if (out != null) {
			out.close();
		}
	}
	
	private File nextName(File filename) {
		final File dir = filename.getParentFile();
		final String[] name = filename.getName().split("\\.");
		// Only the text before the first dot is kept: "survey.2020.sxp" in a directory becomes
		// "survey_part01.sxp" in that directory, and %02d pads parts 1 to 9 but lets part 100
		// print as "100".
		return new File(dir, String.format("%s_part%02d.sxp", name[0], ++part));
	}
	
	private BinaryInputStream inStream(File filename) throws IOException {
		return new LittleEndianInputStream(new BufferedInputStream(
			new FileInputStream(filename)));
	}
	
	private BinaryOutputStream outStream(File filename) throws IOException {
		// FileOutputStream truncates an existing file with the same part name.
		return new LittleEndianOutputStream(new BufferedOutputStream(
			new FileOutputStream(filename)));
	}
}

package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;

/**
 * Immutable sample record that follows a Ping2's fixed fields: a Sample with its total
 * propagated uncertainty (tpu).
 */
public final class Sample2 {
	/**
	 * int32 sampNum, 4 padding, four real64, two uint16, uint8 status, 3 padding.
	 */
	private static final int BLOCK_SIZE = 48;

	private final int sampNum;
	private final double x; // northing
	private final double y; // easting
	private final double z; // depth, positive down
	private final double tpu;
	private final int amp;
	private final int procAmp;
	private final int status;

	public static class Builder {
		private int sampNum;
		private double x;
		private double y;
		private double z;
		private double tpu;
		private int amp;
		private int procAmp;
		private int status;

		/**
		 * Reads the sample record in the order writeTo writes it.
		 */
		public Builder(final BinaryInputStream in) throws IOException {
			this.sampNum = in.readInt32();
			in.skipPadding(4);
			this.x = in.readReal64();
			this.y = in.readReal64();
			this.z = in.readReal64();
			this.tpu = in.readReal64();
			this.amp = in.readInt16() & 0xFFFF;
			this.procAmp = in.readInt16() & 0xFFFF;
			this.status = in.readUInt8();
			in.skipPadding(3);
		}

		public Sample2 build() {
			return new Sample2(this);
		}
	}

	private Sample2(final Sample2.Builder b) {
		this.sampNum = b.sampNum;
		this.x = b.x;
		this.y = b.y;
		this.z = b.z;
		this.tpu = b.tpu;
		this.amp = b.amp;
		this.procAmp = b.procAmp;
		this.status = b.status;
	}

	public static int blockSize() {
		return Sample2.BLOCK_SIZE;
	}

	public int sampNum() {
		return this.sampNum;
	}

	public double x() {
		return this.x;
	}

	public double y() {
		return this.y;
	}

	public double z() {
		return this.z;
	}

	public double tpu() {
		return this.tpu;
	}

	public int amp() {
		return this.amp;
	}

	public int procAmp() {
		return this.procAmp;
	}

	public int status() {
		return this.status;
	}

	public boolean isRejected() {
		return this.status == 0;
	}

	public void writeTo(final BinaryOutputStream out) throws IOException {
		out.writeInt32(this.sampNum);
		out.writePadding(4);
		out.writeReal64(this.x);
		out.writeReal64(this.y);
		out.writeReal64(this.z);
		out.writeReal64(this.tpu);
		out.writeInt16(this.amp);
		out.writeInt16(this.procAmp);
		out.writeUInt8(this.status);
		out.writePadding(3);
	}

	/**
	 * One line: sampNum, x, y, z, tpu, amp, procAmp and status, ended by a line separator.
	 */
	@Override
	public String toString() {
		return String.format("Sample2: %d %s %s %s %s %d %d %d%n", this.sampNum, this.x, this.y,
				this.z, this.tpu, this.amp, this.procAmp, this.status);
	}
}

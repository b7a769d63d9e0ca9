/*
 * Holds one sounding sample as an immutable value made only through its Builder. The Builder can
 * decode the 40-byte record from a BinaryInputStream, copy another Sample, convert a Sample2 or
 * take the seven recorded fields directly. Pipeline stages change a sample by copying it into a
 * Builder, setting fields and building a new one, as newRejectedSample does for status. writeTo
 * emits the field order the stream constructor reads, so the recorded fields survive a round trip,
 * while the attitude and axis fields come back as 0.0.
 */
package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.io.IOException;

/**
 * Immutable sample record that follows a Ping's fixed fields. Only sampNum, x, y, z, amp, procAmp
 * and status are read and written; the attitude, depth and the geographic, body and transducer
 * positions are set by the pipeline stages and live in memory only.
 */
public final class Sample {
	/**
	 * int32 sampNum, 4 padding, three real64, two uint16, uint8 status, 3 padding.
	 */
	private static final int BLOCK_SIZE = 40;
	private static final int STATUS_ACCEPTED = 1;
	private static final int STATUS_REJECTED = 0;

	private final int sampNum;
	private final double x; // northing
	private final double y; // easting
	private final double z; // depth, positive down
	private final int amp;
	private final int procAmp;
	private final int status;
	/**
	 * Derived values, set only through Builder setters. writeTo never stores them, and the stream
	 * and seven-value constructors leave them at 0.0.
	 */
	private final double depth;
	private final double roll;
	private final double pitch;
	private final double heading;
	private final double height;
	private final double geoX;
	private final double geoY;
	private final double geoZ;
	private final double bodyX;
	private final double bodyY;
	private final double bodyZ;
	private final double txerX;
	private final double txerY;
	private final double txerZ;

	/**
	 * Mutable staging area whose unset fields stay at Java's default 0 or 0.0. build copies every
	 * field into a new Sample, so one builder can produce several samples without them sharing
	 * state.
	 */
	public static class Builder {
		private int sampNum;
		private double x;
		private double y;
		private double z;
		private int amp;
		private int procAmp;
		private int status;
		private double depth;
		private double roll;
		private double pitch;
		private double heading;
		private double height;
		private double geoX;
		private double geoY;
		private double geoZ;
		private double bodyX;
		private double bodyY;
		private double bodyZ;
		private double txerX;
		private double txerY;
		private double txerZ;

		/**
		 * Reads the sample record in the order writeTo writes it.
		 */
		public Builder(final BinaryInputStream in) throws IOException {
			// Consumes exactly BLOCK_SIZE bytes (4 + 4 padding + 3 × 8 + 2 + 2 + 1 + 3 padding =
			// 40), so the stream stays aligned on the next record.
			this.sampNum = in.readInt32();
			in.skipPadding(4);
			this.x = in.readReal64();
			this.y = in.readReal64();
			this.z = in.readReal64();
			// readInt16 sign-extends, so the mask restores the unsigned value: bytes 40 9C read as
			// -25536 and come back as 40000.
			this.amp = in.readInt16() & 0xFFFF;
			this.procAmp = in.readInt16() & 0xFFFF;
			this.status = in.readUInt8();
			in.skipPadding(3);
		}

		/**
		 * Copies every field, so that changing one value, as newRejectedSample does, keeps all the
		 * derived values.
		 */
		public Builder(final Sample s) {
			this.sampNum = s.sampNum;
			this.x = s.x;
			this.y = s.y;
			this.z = s.z;
			this.amp = s.amp;
			this.procAmp = s.procAmp;
			this.status = s.status;
			this.depth = s.depth;
			this.roll = s.roll;
			this.pitch = s.pitch;
			this.heading = s.heading;
			this.height = s.height;
			this.geoX = s.geoX;
			this.geoY = s.geoY;
			this.geoZ = s.geoZ;
			this.bodyX = s.bodyX;
			this.bodyY = s.bodyY;
			this.bodyZ = s.bodyZ;
			this.txerX = s.txerX;
			this.txerY = s.txerY;
			this.txerZ = s.txerZ;
		}

		/**
		 * Converts a Sample2; its tpu is dropped.
		 */
		public Builder(final Sample2 s) {
			// Samples from Ping2 blocks become plain Samples this way; everything beyond the seven
			// recorded fields starts at 0.0.
			this(s.sampNum(), s.x(), s.y(), s.z(), s.amp(), s.procAmp(), s.status());
		}

		public Builder(final int sampNum, final double x, final double y, final double z,
				final int amp, final int procAmp, final int status) {
			this.sampNum = sampNum;
			this.x = x;
			this.y = y;
			this.z = z;
			this.amp = amp;
			this.procAmp = procAmp;
			this.status = status;
		}

		public Sample.Builder status(final int value) {
			this.status = value;
			return this;
		}

		public Sample.Builder roll(final double value) {
			this.roll = value;
			return this;
		}

		public Sample.Builder pitch(final double value) {
			this.pitch = value;
			return this;
		}

		public Sample.Builder heading(final double value) {
			this.heading = value;
			return this;
		}

		public Sample.Builder height(final double value) {
			this.height = value;
			return this;
		}

		public Sample.Builder x(final double value) {
			this.x = value;
			return this;
		}

		public Sample.Builder y(final double value) {
			this.y = value;
			return this;
		}

		public Sample.Builder z(final double value) {
			this.z = value;
			return this;
		}

		public Sample.Builder amp(final int value) {
			this.amp = value;
			return this;
		}

		public Sample.Builder procAmp(final int value) {
			this.procAmp = value;
			return this;
		}

		public Sample.Builder depth(final double value) {
			this.depth = value;
			return this;
		}

		/**
		 * bodyAxis also sets bodyY; whichever is called last wins.
		 */
		public Sample.Builder bodyY(final double value) {
			this.bodyY = value;
			return this;
		}

		/**
		 * Copies the vertex's three coordinates at call time, so later changes to v do not reach
		 * the sample.
		 */
		public Sample.Builder geographicAxis(final SEAVertex v) {
			this.geoX = v.x();
			this.geoY = v.y();
			this.geoZ = v.z();
			return this;
		}

		public Sample.Builder bodyAxis(final SEAVertex v) {
			this.bodyX = v.x();
			this.bodyY = v.y();
			this.bodyZ = v.z();
			return this;
		}

		public Sample.Builder txerAxis(final SEAVertex v) {
			this.txerX = v.x();
			this.txerY = v.y();
			this.txerZ = v.z();
			return this;
		}

		public Sample build() {
			return new Sample(this);
		}
	}

	private Sample(final Sample.Builder b) {
		this.sampNum = b.sampNum;
		this.x = b.x;
		this.y = b.y;
		this.z = b.z;
		this.amp = b.amp;
		this.procAmp = b.procAmp;
		this.status = b.status;
		this.depth = b.depth;
		this.roll = b.roll;
		this.pitch = b.pitch;
		this.heading = b.heading;
		this.height = b.height;
		this.geoX = b.geoX;
		this.geoY = b.geoY;
		this.geoZ = b.geoZ;
		this.bodyX = b.bodyX;
		this.bodyY = b.bodyY;
		this.bodyZ = b.bodyZ;
		this.txerX = b.txerX;
		this.txerY = b.txerY;
		this.txerZ = b.txerZ;
	}

	public static int blockSize() {
		return Sample.BLOCK_SIZE;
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

	public int amp() {
		return this.amp;
	}

	public int procAmp() {
		return this.procAmp;
	}

	public int status() {
		return this.status;
	}

	/**
	 * Only status 0 counts as rejected; any other value, not just 1, is kept.
	 */
	public boolean isRejected() {
		return this.status == Sample.STATUS_REJECTED;
	}

	public double depth() {
		return this.depth;
	}

	public double roll() {
		return this.roll;
	}

	public double pitch() {
		return this.pitch;
	}

	public double heading() {
		return this.heading;
	}

	public double height() {
		return this.height;
	}

	public double geoX() {
		return this.geoX;
	}

	public double geoY() {
		return this.geoY;
	}

	public double geoZ() {
		return this.geoZ;
	}

	public double bodyX() {
		return this.bodyX;
	}

	public double bodyY() {
		return this.bodyY;
	}

	public double bodyZ() {
		return this.bodyZ;
	}

	public double txerX() {
		return this.txerX;
	}

	public double txerY() {
		return this.txerY;
	}

	public double txerZ() {
		return this.txerZ;
	}

	/**
	 * @return the sample's (x, y, z) position as a vertex.
	 */
	public SEAVertex positionAxis() {
		return new SEAVertex(this);
	}

	/**
	 * @return the horizontal distance between this sample and another.
	 */
	public double distanceTo(final Sample other) {
		// Ignores z: samples at (0, 0) and (3, 4) are 5 apart whatever their depths. hypot also
		// avoids overflow in the squares.
		return Math.hypot(this.x - other.x, this.y - other.y);
	}

	public Sample newRejectedSample() {
		// Returns a new sample with status 0 and every other field copied; this sample is left
		// unchanged.
		return new Sample.Builder(this).status(Sample.STATUS_REJECTED).build();
	}

	public void writeTo(final BinaryOutputStream out) throws IOException {
		out.writeInt32(this.sampNum);
		out.writePadding(4);
		out.writeReal64(this.x);
		out.writeReal64(this.y);
		out.writeReal64(this.z);
		// writeInt16 keeps the low 16 bits, so amps up to 65535 round-trip through the reader's
		// mask; larger values keep only their low 16 bits.
		out.writeInt16(this.amp);
		out.writeInt16(this.procAmp);
		// Only the low 8 bits of status reach the file.
		out.writeUInt8(this.status);
		out.writePadding(3);
	}

	/**
	 * One line: sampNum, x, y, z, amp, procAmp and status, ended by a line separator.
	 */
	@Override
	public String toString() {
		// %s prints the doubles in Double.toString form, such as 20.0 or 1.0E9.
		return String.format("Sample: %d %s %s %s %d %d %d%n", this.sampNum, this.x, this.y,
				this.z, this.amp, this.procAmp, this.status);
	}
}

package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable class representing sidescan sonar data.
 */
public final class Ping implements BinaryBlock {
	/**
	 * Block id written as the first header int32 by writeTo; isPing matches blocks on this value
	 * alone.
	 */
	public static final int BLOCKID = 40;
	/**
	 * Width of the fixed lineName field on the stream, used for both reading and writing; the
	 * builder also rejects longer names.
	 */
	private static final int MAX_LINENAME_LENGTH = 40;

	public static final int TXNO_PORT = 0x01;
	public static final int TXNO_STBD = 0x02;
	public static final int BRD_TYPE_117_Q0 = 0x01;
	public static final int BRD_TYPE_117 = 0x02;
	public static final int BRD_TYPE_ISA = 0x03;
	public static final int BRD_TYPE_234 = 0x04;
	public static final int BRD_TYPE_117_A = 0x05;
	public static final int BRD_TYPE_234_A = 0x06;
	public static final int BRD_TYPE_468_A = 0x07;
	public static final int BRD_TYPE_USB_468 = 0x08;
	public static final int TXD_TYPE_117 = 0x0a;
	public static final int TXD_TYPE_234 = 0x05;
	public static final int TXD_TYPE_468 = 0x0d;
	public static final int TXD_TYPE_NO_CONN = 0x0f;
	public static final int SONAR_SEL_OFF = 0;
	public static final int SONAR_SEL_SINGLE = 1;
	public static final int SONAR_SEL_ALT = 2;
	public static final int SONAR_SEL_SIM = 3;

	public static final int SONAR_PASSIVE = 0;
	public static final int SONAR_ACTIVE = 1;

	private final String lineName;
	private final long pingNum;
	private final double time;
	private final int noTxers;
	private final double posnE;
	private final double posnN;
	private final double roll;
	private final double pitch;
	private final double heading;
	private final double height;
	private final double tide;
	private final double sos;
	private final int txNo;
	private final int txStatus;
	private final int txPower;
	private final int txAnalogGain;
	private final int noStaves;
	private final int boardType;
	private final int boardRevision;
	private final int boardSerialNumber;
	private final int freq;
	private final double frequency;
	private final int trnsTime;
	private final int recvTime;
	private final int sampRate;
	private final int noSampsOrig;
	private final int noSampsFile;
	private final int noSampSlots;
	private final double txPosnE;
	private final double txPosnN;
	private final double txOffsetHeight;
	private final double txOffsetForward;
	private final double txOffsetStarboard;
	private final double txOffsetAzimuth;
	private final double txOffsetElevation;
	private final double txOffsetSkew;
	private final double txOffsetTime;
	private final double txOffsetWaterdepth;
	private final List<Sample> samples;

	/**
	 * Only the block id is compared; nothing about the block's contents or size is checked.
	 */
	public static boolean isPing(final BinaryBlock block) {
		return (block.blockId() == BLOCKID);
	}

	/**
	 * Every Ping is made through this builder, so the range checks in its setters hold for every
	 * Ping instance. For example, sos is always at least 1000, so the division in
	 * timeSinceTransmit never divides by zero.
	 */
	public static class Builder {
		private static final double MIN_ROLL = -90.;
		private static final double MAX_ROLL = 90.;
		private static final int MIN_TIME_1990 = 631152000; // 01Jan1990 00:00
		private static final int MAX_TIME_2020 = 1577836800; // 01Jan2020 00:00
		private static final int MIN_NOTXERS = 1;
		private static final int MIN_PINGNUM = 0;
		private static final double MIN_PITCH = -90.;
		private static final double MAX_PITCH = 90.;
		private static final double MIN_HEADING = -360.;
		private static final double MAX_HEADING = 360.;
		private static final double MIN_HEIGHT = -8000.;
		private static final double MAX_HEIGHT = 10000.;
		private static final double MIN_TIDE = -8000.;
		private static final double MAX_TIDE = 10000.;
		private static final double MIN_SPEEDOFSOUND = 1000.;
		private static final double MAX_SPEEDOFSOUND = 1600.;
		private static final int MIN_BOARDSERIALNUMBER = 0;
		private static final int MAX_BOARDSERIALNUMBER = 255;
		private static final int MIN_BOARDTYPE = 0;
		private static final int MAX_BOARDTYPE = 255;
		private static final double MIN_FREQUENCY = 117000.;
		private static final double MAX_FREQUENCY = 469000.;
		private static final int MIN_FREQUENCY_CODE = 0;
		private static final int MAX_FREQUENCY_CODE = 255;
		private static final int MIN_NOSAMPSFILE = 0;
		private static final int MIN_NOSAMPSLOTS = 0;
		private static final int MIN_NOSAMPSORIG = 0;
		private static final int MIN_NOSTAVES = 0;
		private static final int MAX_NOSTAVES = 255;
		private static final double MIN_POSNOFFSETAZIMUTH = -180.;
		private static final double MAX_POSNOFFSETAZIMUTH = 180.;
		private static final double MIN_POSNOFFSETELEVATION = -180.;
		private static final double MAX_POSNOFFSETELEVATION = 180.;
		private static final double MIN_POSNOFFSETFORWARD = -500.;
		private static final double MAX_POSNOFFSETFORWARD = 500.;
		private static final double MIN_POSNOFFSETHEIGHT = -500.;
		private static final double MAX_POSNOFFSETHEIGHT = 500.;
		private static final double MIN_POSNOFFSETSKEW = -180.;
		private static final double MAX_POSNOFFSETSKEW = 180.;
		private static final double MIN_POSNOFFSETSTARBOARD = -500.;
		private static final double MAX_POSNOFFSETSTARBOARD = 500.;
		private static final int MIN_POSNOFFSETWATERDEPTH = 0;
		private static final int MAX_POSNOFFSETWATERDEPTH = 10000;
		private static final int MIN_RECVTIME = 0;
		private static final int MAX_RECVTIME = 32768;
		private static final int MIN_SAMPRATE = 0;
		private static final int MAX_SAMPRATE = 255;
		private static final int MIN_TXNO = 0;
		private static final int MAX_TXNO = 255;
		private static final int MIN_TRANSTIME = 0;
		private static final int MAX_TRANSTIME = 32768;
		private static final int MIN_TXANALOGGAIN = -32768;
		private static final int MAX_TXANALOGGAIN = 32768;
		private static final int MAX_TXPOWER = 0xFF;
		private static final int MIN_TXPOWER = 0;
		private static final int MAX_TXSTAT = 0xFF;
		private static final int MIN_TXSTAT = 0;
		private String lineName;
		private long pingNum;
		private double time;
		private int noTxers;
		private double posnE;
		private double posnN;
		private double roll;
		private double pitch;
		private double heading;
		private double height;
		private double tide;
		private double sos;
		private int txNo;
		private int txStatus;
		private int txPower;
		private int txAnalogGain;
		private int noStaves;
		private int boardType;
		private int boardRevision;
		private int boardSerialNumber;
		private int freq;
		private double frequency;
		private int trnsTime;
		private int recvTime;
		private int sampRate;
		private int noSampsOrig;
		private int noSampsFile;
		private int noSampSlots;
		private double txPosnE;
		private double txPosnN;
		private double txOffsetHeight;
		private double txOffsetForward;
		private double txOffsetStarboard;
		private double txOffsetAzimuth;
		private double txOffsetElevation;
		private double txOffsetSkew;
		private double txOffsetTime;
		private double txOffsetWaterdepth;
		private List<Sample> samples;

		/**
		 * Reads the block body, with the 8-byte header already consumed. The field order and
		 * padding widths must match writeTo exactly, or every later field is read from the wrong
		 * offset. The padding keeps each real64 on an 8-byte offset: time at 48, posnE at 64,
		 * frequency at 144, txPosnE at 176. Any out-of-range value throws IllegalStateException
		 * partway through the read, leaving the stream positioned inside the block.
		 */
		public Builder(final BinaryInputStream in) throws IOException {
			this.lineName(in.readString(Ping.MAX_LINENAME_LENGTH));
			this.pingNum(in.readUInt32());
			// Skipped so that time starts at offset 48 (40-byte name plus 4-byte pingNum is 44).
			in.skipPadding(4);
			this.time(in.readReal64());
			this.noTxers(in.readInt32());
			in.skipPadding(4);
			this.posnE(in.readReal64());
			this.posnN(in.readReal64());
			this.roll(in.readReal64());
			this.pitch(in.readReal64());
			this.heading(in.readReal64());
			this.height(in.readReal64());
			this.tide(in.readReal64());
			this.sos(in.readReal64());
			this.txNo(in.readUInt8());
			this.txStatus(in.readUInt8());
			this.txPower(in.readUInt8());
			in.skipPadding(1);
			this.txAnalogGain(in.readInt16());
			this.noStaves(in.readUInt8());
			this.boardType(in.readUInt8());
			this.boardRevision(in.readUInt8());
			this.boardSerialNumber(in.readUInt8());
			in.skipPadding(1);
			// The stored code goes into freq; the real64 that follows is the separate frequency
			// field.
			this.freqCode(in.readUInt8());
			in.skipPadding(4);
			this.frequency(in.readReal64());
			this.trnsTime(in.readInt16());
			this.recvTime(in.readInt16());
			this.sampRate(in.readUInt8());
			in.skipPadding(3);
			this.noSampsOrig(in.readInt32());
			this.noSampsFile(in.readInt32());
			this.noSampSlots(in.readInt32());
			in.skipPadding(4);
			this.txPosnE(in.readReal64());
			this.txPosnN(in.readReal64());
			this.txOffsetHeight(in.readReal64());
			this.txOffsetForward(in.readReal64());
			this.txOffsetStarboard(in.readReal64());
			this.txOffsetAzimuth(in.readReal64());
			this.txOffsetElevation(in.readReal64());
			this.txOffsetSkew(in.readReal64());
			this.txOffsetTime(in.readReal64());
			this.txOffsetWaterdepth(in.readReal64());
			this.samples = new ArrayList<Sample>();

			// The sample count comes from the noSampsFile value just read. If the stream holds
			// fewer samples, the read fails; a negative count has already been rejected by
			// noSampsFile.
			for (int i = 0, samps = this.noSampsFile; i < samps; i++) {
				this.samples.add(new Sample.Builder(in).build());
			}
		}

		/**
		 * Copies every field from an existing Ping and re-runs all range checks. The sample list
		 * is copied, so the new builder never shares a list with the source.
		 */
		public Builder(final Ping ping) {
			this.lineName(ping.lineName());
			this.pingNum(ping.pingNum());
			this.time(ping.time());
			this.noTxers(ping.noTxers());
			this.posnE(ping.posnE());
			this.posnN(ping.posnN());
			this.roll(ping.roll());
			this.pitch(ping.pitch());
			this.heading(ping.heading());
			this.height(ping.height());
			this.tide(ping.tide());
			this.sos(ping.sos());
			this.txNo(ping.txNo());
			this.txStatus(ping.txStatus());
			this.txPower(ping.txPower());
			this.txAnalogGain(ping.txAnalogGain());
			this.noStaves(ping.noStaves());
			this.boardType(ping.boardType());
			this.boardRevision(ping.boardRevision());
			this.boardSerialNumber(ping.boardSerialNumber());
			this.freqCode(ping.freq());
			this.frequency(ping.frequency());
			this.trnsTime(ping.trnsTime());
			this.recvTime(ping.recvTime());
			this.sampRate(ping.sampRate());
			this.noSampsOrig(ping.noSampsOrig());
			this.noSampsFile(ping.noSampsFile());
			this.noSampSlots(ping.noSampSlots());
			this.txPosnE(ping.txPosnE());
			this.txPosnN(ping.txPosnN());
			this.txOffsetHeight(ping.txOffsetHeight());
			this.txOffsetForward(ping.txOffsetForward());
			this.txOffsetStarboard(ping.txOffsetStarboard());
			this.txOffsetAzimuth(ping.txOffsetAzimuth());
			this.txOffsetElevation(ping.txOffsetElevation());
			this.txOffsetSkew(ping.txOffsetSkew());
			this.txOffsetTime(ping.txOffsetTime());
			this.txOffsetWaterdepth(ping.txOffsetWaterdepth());
			this.samples = new ArrayList<Sample>(ping.samples().size());
			this.samples.addAll(ping.samples());
			// noSampsFile always follows the copied list size, keeping blockSize and the sample
			// loop in writeTo in agreement.
			this.noSampsFile(this.samples.size());
		}

		/**
		 * Converts a Ping2 field by field. Each Sample2 becomes a Sample through Sample.Builder,
		 * so a Ping2 value outside these ranges throws here.
		 */
		public Builder(final Ping2 ping2) {
			this.lineName(ping2.lineName());
			this.pingNum(ping2.pingNum());
			this.time(ping2.time());
			this.noTxers(ping2.noTxers());
			this.posnE(ping2.posnE());
			this.posnN(ping2.posnN());
			this.roll(ping2.roll());
			this.pitch(ping2.pitch());
			this.heading(ping2.heading());
			this.height(ping2.height());
			this.tide(ping2.tide());
			this.sos(ping2.sos());
			this.txNo(ping2.txNo());
			this.txStatus(ping2.txStatus());
			this.txPower(ping2.txPower());
			this.txAnalogGain(ping2.txAnalogGain());
			this.noStaves(ping2.noStaves());
			this.boardType(ping2.boardType());
			this.boardRevision(ping2.boardRevision());
			this.boardSerialNumber(ping2.boardSerialNumber());
			this.freqCode(ping2.freq());
			this.frequency(ping2.frequency());
			this.trnsTime(ping2.trnsTime());
			this.recvTime(ping2.recvTime());
			this.sampRate(ping2.sampRate());
			this.noSampsOrig(ping2.noSampsOrig());
			this.noSampsFile(ping2.noSampsFile());
			this.noSampSlots(ping2.noSampSlots());
			this.txPosnE(ping2.txPosnE());
			this.txPosnN(ping2.txPosnN());
			this.txOffsetHeight(ping2.txOffsetHeight());
			this.txOffsetForward(ping2.txOffsetForward());
			this.txOffsetStarboard(ping2.txOffsetStarboard());
			this.txOffsetAzimuth(ping2.txOffsetAzimuth());
			this.txOffsetElevation(ping2.txOffsetElevation());
			this.txOffsetSkew(ping2.txOffsetSkew());
			this.txOffsetTime(ping2.txOffsetTime());
			this.txOffsetWaterdepth(ping2.txOffsetWaterdepth());
			this.samples = new ArrayList<Sample>(ping2.samples().size());

			for (final Sample2 samp2 : ping2.samples()) {
				final Sample.Builder sampleBuilder = new Sample.Builder(samp2);
				this.samples.add(sampleBuilder.build());
			}

			// The count is taken from the converted list, not from ping2.noSampsFile(), so the two
			// cannot disagree.
			this.noSampsFile(this.samples.size());
		}

		/**
		 * A null value throws NullPointerException from length(). A name of exactly
		 * MAX_LINENAME_LENGTH characters is accepted.
		 */
		public Ping.Builder lineName(final String value) {
			if (value.length() > Ping.MAX_LINENAME_LENGTH) {
				throw new IllegalStateException("MAX_LINENAME_LENGTH: "
						+ MAX_LINENAME_LENGTH + " lineName.length(): "
						+ value.length());
			}
			this.lineName = value;
			return this;
		}

		private Ping.Builder pingNum(final long value) {
			if (value < Ping.Builder.MIN_PINGNUM) {
				throw new IllegalStateException("MIN_PINGNUM: "
						+ Ping.Builder.MIN_PINGNUM + " pingNum: " + value);
			}
			this.pingNum = value;
			return this;
		}

		/**
		 * Both bounds are inclusive; a time outside MIN_TIME_1990..MAX_TIME_2020 throws.
		 */
		private Ping.Builder time(final double value) {
			if ((value < Ping.Builder.MIN_TIME_1990)
					|| (Ping.Builder.MAX_TIME_2020 < value)) {
				throw new IllegalStateException("MIN_TIME_1990: "
						+ Ping.Builder.MIN_TIME_1990 + " MAX_TIME_2020: "
						+ Ping.Builder.MAX_TIME_2020 + " time: " + value);
			}
			this.time = value;
			return this;
		}

		private Ping.Builder noTxers(final int value) {
			if (value < Ping.Builder.MIN_NOTXERS) {
				throw new IllegalStateException("MIN_NOTXERS: "
						+ Ping.Builder.MIN_NOTXERS + " noTxers: " + value);
			}

			this.noTxers = value;
			return this;
		}

		private Ping.Builder posnE(final double value) {
			this.posnE = value;
			return this;
		}

		private Ping.Builder posnN(final double value) {
			this.posnN = value;
			return this;
		}

		private Ping.Builder roll(final double value) {
			if ((value < Ping.Builder.MIN_ROLL) || (Ping.Builder.MAX_ROLL < value)) {
				throw new IllegalStateException("MIN_ROLL: "
						+ Ping.Builder.MIN_ROLL + " MAX_ROLL: "
						+ Ping.Builder.MAX_ROLL + " roll: " + value);
			}

			this.roll = value;
			return this;
		}

		private Ping.Builder pitch(final double value) {
			if ((value < Ping.Builder.MIN_PITCH)
					|| (Ping.Builder.MAX_PITCH < value)) {
				throw new IllegalStateException("MIN_PITCH: "
						+ Ping.Builder.MIN_PITCH + " MAX_PITCH: "
						+ Ping.Builder.MAX_PITCH + " pitch: " + value);
			}

			this.pitch = value;
			return this;
		}

		/**
		 * Accepts a full turn in either direction, -360 to 360 inclusive, with no normalisation.
		 */
		private Ping.Builder heading(final double value) {
			if ((value < Ping.Builder.MIN_HEADING)
					|| (Ping.Builder.MAX_HEADING < value)) {
				throw new IllegalStateException("MIN_HEADING: "
						+ Ping.Builder.MIN_HEADING + " MAX_HEADING: "
						+ Ping.Builder.MAX_HEADING + " heading: " + value);
			}

			this.heading = value;
			return this;
		}

		private Ping.Builder height(final double value) {
			if ((value < Ping.Builder.MIN_HEIGHT)
					|| (Ping.Builder.MAX_HEIGHT < value)) {
				throw new IllegalStateException("MIN_HEIGHT: "
						+ Ping.Builder.MIN_HEIGHT + " MAX_HEIGHT: "
						+ Ping.Builder.MAX_HEIGHT + " height: " + value);
			}

			this.height = value;
			return this;
		}

		private Ping.Builder tide(final double value) {
			if ((value < Ping.Builder.MIN_TIDE)
					|| (Ping.Builder.MAX_TIDE < value)) {
				throw new IllegalStateException("MIN_TIDE: "
						+ Ping.Builder.MIN_TIDE + " MAX_TIDE: "
						+ Ping.Builder.MAX_TIDE + " tide: " + value);
			}

			this.tide = value;
			return this;
		}

		private Ping.Builder sos(final double value) {
			if ((value < Ping.Builder.MIN_SPEEDOFSOUND)
					|| (Ping.Builder.MAX_SPEEDOFSOUND < value)) {
				throw new IllegalStateException("MIN_SPEEDOFSOUND: "
						+ Ping.Builder.MIN_SPEEDOFSOUND + " MAX_SPEEDOFSOUND: "
						+ Ping.Builder.MAX_SPEEDOFSOUND + " sos: " + value);
			}

			this.sos = value;
			return this;
		}

		private Ping.Builder txNo(final int value) {
			if ((value < Ping.Builder.MIN_TXNO)
					|| (Ping.Builder.MAX_TXNO < value)) {
				throw new IllegalStateException("MIN_TXNO: "
						+ Ping.Builder.MIN_TXNO + " MAX_TXNO: "
						+ Ping.Builder.MAX_TXNO + "txNo: " + value);
			}

			this.txNo = value;
			return this;
		}

		public Ping.Builder txStatus(final int value) {
			if ((value < Ping.Builder.MIN_TXSTAT)
					|| (Ping.Builder.MAX_TXSTAT < value)) {
				throw new IllegalStateException("MIN_TXSTAT: "
						+ Ping.Builder.MIN_TXSTAT + " MAX_TXSTAT: "
						+ Ping.Builder.MAX_TXSTAT + " txStat: " + value);
			}

			this.txStatus = value;
			return this;
		}

		/**
		 * Accepts 0 through 0xFF inclusive.
		 */
		private Ping.Builder txPower(final int value) {
			if ((value < Ping.Builder.MIN_TXPOWER)
					|| (Ping.Builder.MAX_TXPOWER < value)) {
				throw new IllegalStateException("MIN_TXPOWER: "
						+ Ping.Builder.MIN_TXPOWER + " MAX_TXPOWER: "
						+ Ping.Builder.MAX_TXPOWER + " txPower: " + value);
			}

			this.txPower = value;
			return this;
		}

		private Ping.Builder txAnalogGain(final int value) {
			if ((value < Ping.Builder.MIN_TXANALOGGAIN)
					|| (Ping.Builder.MAX_TXANALOGGAIN < value)) {
				throw new IllegalStateException("MIN_TXANALOGGAIN: "
						+ Ping.Builder.MIN_TXANALOGGAIN
						+ " MAX_TXANALOGGAIN: "
						+ Ping.Builder.MAX_TXANALOGGAIN + " txAnalogGain: "
						+ value);
			}

			this.txAnalogGain = value;
			return this;
		}

		private Ping.Builder noStaves(final int value) {
			if ((value < Ping.Builder.MIN_NOSTAVES)
					|| (Ping.Builder.MAX_NOSTAVES < value)) {
				throw new IllegalStateException("MIN_NOSTAVES: "
						+ Ping.Builder.MIN_NOSTAVES + " MAX_NOSTAVES: "
						+ Ping.Builder.MAX_NOSTAVES + " noStaves: " + value);
			}

			this.noStaves = value;
			return this;
		}

		private Ping.Builder boardType(final int value) {
			if ((value < Ping.Builder.MIN_BOARDTYPE)
					|| (Ping.Builder.MAX_BOARDTYPE < value)) {
				throw new IllegalStateException("MIN_BOARDTYPE: "
						+ Ping.Builder.MIN_BOARDTYPE + " MAX_BOARDTYPE: "
						+ Ping.Builder.MAX_BOARDTYPE + " boardType: " + value);
			}

			this.boardType = value;
			return this;
		}

		/**
		 * Stored without a range check, unlike the other byte fields.
		 */
		private Ping.Builder boardRevision(final int value) {
			this.boardRevision = value;
			return this;
		}

		private Ping.Builder boardSerialNumber(final int value) {
			if ((value < Ping.Builder.MIN_BOARDSERIALNUMBER)
					|| (Ping.Builder.MAX_BOARDSERIALNUMBER < value)) {
				throw new IllegalStateException("MIN_BOARDSERIALNUMBER: "
						+ Ping.Builder.MIN_BOARDSERIALNUMBER
						+ "MAX_BOARDSERIALNUMBER: "
						+ Ping.Builder.MAX_BOARDSERIALNUMBER
						+ " boardSerialNumber: " + value);
			}
			this.boardSerialNumber = value;

			return this;
		}

		private Ping.Builder freqCode(final int value) {
			if ((value < Ping.Builder.MIN_FREQUENCY_CODE)
					|| (Ping.Builder.MAX_FREQUENCY_CODE < value)) {
				throw new IllegalStateException("MIN_FREQUENCY_CODE: "
						+ Ping.Builder.MIN_FREQUENCY_CODE
						+ "MAX_FREQUENCY_CODE: "
						+ Ping.Builder.MAX_FREQUENCY_CODE + "freq: " + value);
			}

			this.freq = value;
			return this;
		}

		private Ping.Builder frequency(final double value) {
			if ((value < Ping.Builder.MIN_FREQUENCY)
					|| (Ping.Builder.MAX_FREQUENCY < value)) {
				throw new IllegalStateException("MIN_FREQUENCY: "
						+ Ping.Builder.MIN_FREQUENCY + " MAX_FREQUENCY: "
						+ Ping.Builder.MAX_FREQUENCY + " frequency: " + value);
			}

			this.frequency = value;
			return this;
		}

		private Ping.Builder trnsTime(final int value) {
			if ((value < Ping.Builder.MIN_TRANSTIME)
					|| (Ping.Builder.MAX_TRANSTIME < value)) {
				throw new IllegalStateException("MIN_TRANSTIME: "
						+ Ping.Builder.MIN_TRANSTIME + " MAX_TRANSTIME: "
						+ Ping.Builder.MAX_TRANSTIME + " trnsTime: " + value);
			}

			this.trnsTime = value;
			return this;
		}

		private Ping.Builder recvTime(final int value) {
			if ((value < Ping.Builder.MIN_RECVTIME)
					|| (Ping.Builder.MAX_RECVTIME < value)) {
				throw new IllegalStateException("MIN_RECVTIME: "
						+ Ping.Builder.MIN_RECVTIME + " MAX_RECVTIME: "
						+ Ping.Builder.MAX_RECVTIME + " recvTime: " + value);
			}
			this.recvTime = value;
			return this;
		}

		private Ping.Builder sampRate(final int value) {
			if ((value < Ping.Builder.MIN_SAMPRATE)
					|| (Ping.Builder.MAX_SAMPRATE < value)) {
				throw new IllegalStateException("MIN_SAMPRATE: "
						+ Ping.Builder.MIN_SAMPRATE + " MAX_SAMPRATE: "
						+ Ping.Builder.MAX_SAMPRATE + " sampRate: " + value);
			}
			this.sampRate = value;
			return this;
		}

		private Ping.Builder noSampsOrig(final int value) {
			if (value < Ping.Builder.MIN_NOSAMPSORIG) {
				throw new IllegalStateException("MIN_NOSAMPSORIG: "
						+ Ping.Builder.MIN_NOSAMPSORIG + " noSampsOrig: "
						+ value);
			}

			this.noSampsOrig = value;
			return this;
		}

		/**
		 * Only negatives are rejected. The value must still equal samples.size() for writeTo to
		 * emit a consistent block; samples() and the copy constructors enforce that.
		 */
		private Ping.Builder noSampsFile(final int value) {
			if (value < Ping.Builder.MIN_NOSAMPSFILE) {
				throw new IllegalStateException("MIN_SAMPSFILE: "
						+ Ping.Builder.MIN_NOSAMPSFILE + " noSampsFile: "
						+ value);
			}

			this.noSampsFile = value;
			return this;
		}

		private Ping.Builder noSampSlots(final int value) {
			if (value < Ping.Builder.MIN_NOSAMPSLOTS) {
				throw new IllegalStateException("MIN_NOSAMPSLOTS: "
						+ Ping.Builder.MIN_NOSAMPSLOTS + " noSampSlots: "
						+ value);
			}
			this.noSampSlots = value;
			return this;
		}

		private Ping.Builder txPosnE(final double value) {
			this.txPosnE = value;
			return this;
		}

		private Ping.Builder txPosnN(final double value) {
			this.txPosnN = value;
			return this;
		}

		private Ping.Builder txOffsetHeight(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETHEIGHT)
					|| (Ping.Builder.MAX_POSNOFFSETHEIGHT < value)) {
				throw new IllegalStateException("MIN_POSOFFSETHEIGHT: "
						+ Ping.Builder.MIN_POSNOFFSETHEIGHT
						+ " MAX_POSOFFSETHEIGHT "
						+ Ping.Builder.MAX_POSNOFFSETHEIGHT
						+ " posnOffsetHeight: " + value);
			}
			this.txOffsetHeight = value;
			return this;
		}

		private Ping.Builder txOffsetForward(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETFORWARD)
					|| (Ping.Builder.MAX_POSNOFFSETFORWARD < value)) {
				throw new IllegalStateException("MIN_POSNOFFSETFORWARD: "
						+ Ping.Builder.MIN_POSNOFFSETFORWARD
						+ " MAX_POSNOFFSETFORWARD: "
						+ Ping.Builder.MAX_POSNOFFSETFORWARD
						+ " posnOffsetForward: " + value);
			}

			this.txOffsetForward = value;
			return this;
		}

		private Ping.Builder txOffsetStarboard(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETSTARBOARD)
					|| (Ping.Builder.MAX_POSNOFFSETSTARBOARD < value)) {
				throw new IllegalStateException("MIN_POSNOFFSETSTARBOARD: "
						+ Ping.Builder.MIN_POSNOFFSETSTARBOARD
						+ "MAX_POSNOFFSETSTARBOARD: "
						+ Ping.Builder.MAX_POSNOFFSETSTARBOARD
						+ " posnOffsetStarboard: " + value);
			}

			this.txOffsetStarboard = value;
			return this;
		}

		private Ping.Builder txOffsetAzimuth(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETAZIMUTH)
					|| (Ping.Builder.MAX_POSNOFFSETAZIMUTH < value)) {
				throw new IllegalStateException("MIN_POSNOFFSEAZIMUTH: "
						+ Ping.Builder.MIN_POSNOFFSETAZIMUTH
						+ "MAX_POSNOFFSETAZIMUTH: "
						+ Ping.Builder.MAX_POSNOFFSETAZIMUTH
						+ "posnOffsetAzimuth: " + value);
			}

			this.txOffsetAzimuth = value;
			return this;
		}

		private Ping.Builder txOffsetElevation(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETELEVATION)
					|| (Ping.Builder.MAX_POSNOFFSETELEVATION < value)) {
				throw new IllegalStateException("MIN_POSNOFFSETELEVATION: "
						+ Ping.Builder.MIN_POSNOFFSETELEVATION
						+ "MAX_POSNOFFSETELEVATION: "
						+ Ping.Builder.MAX_POSNOFFSETELEVATION
						+ " posnOffsetElevation: " + value);
			}

			this.txOffsetElevation = value;
			return this;
		}

		private Ping.Builder txOffsetSkew(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETSKEW)
					|| (Ping.Builder.MAX_POSNOFFSETSKEW < value)) {
				throw new IllegalStateException("MIN_POSNOFFSETSKEW: "
						+ Ping.Builder.MIN_POSNOFFSETSKEW
						+ " MAX_POSNOFFSETSKEW: "
						+ Ping.Builder.MAX_POSNOFFSETSKEW + " posnOffsetSkew: "
						+ value);
			}
			this.txOffsetSkew = value;
			return this;
		}

		private Ping.Builder txOffsetTime(final double value) {
			this.txOffsetTime = value;
			return this;
		}

		private Ping.Builder txOffsetWaterdepth(final double value) {
			if ((value < Ping.Builder.MIN_POSNOFFSETWATERDEPTH)
					|| (Ping.Builder.MAX_POSNOFFSETWATERDEPTH < value)) {
				throw new IllegalStateException("MIN_POSNOFFSETWATERDEPTH: "
						+ Ping.Builder.MIN_POSNOFFSETWATERDEPTH
						+ "MAX_POSNOFFSETWATERDEPTH: "
						+ Ping.Builder.MAX_POSNOFFSETWATERDEPTH
						+ " posnOffsetWaterdepth: " + value);
			}
			this.txOffsetWaterdepth = value;
			return this;
		}

		/**
		 * Replaces the builder's list with a new copy instead of mutating the old one, so a Ping
		 * already built from this builder keeps its samples. A null list throws
		 * NullPointerException.
		 */
		public Ping.Builder samples(final List<Sample> values) {
			this.samples = new ArrayList<Sample>(values.size());
			this.samples.addAll(values);

			// update noSampsFile to be equal to the number of samples in the
			// new list; setting the value sent in by the caller could
			// potentially cause inconsistent data to exist.
			this.noSampsFile = this.samples.size();
			return this;
		}

		/**
		 * The builder's list is handed to the Ping directly. This is safe only because the builder
		 * never adds to or clears a list once it is set.
		 */
		public Ping build() {
			return new Ping(this);
		}
	}

	/**
	 * Fields are taken from the builder as is; all validation happened in the builder's setters.
	 */
	private Ping(final Ping.Builder builder) {
		this.lineName = builder.lineName;
		this.pingNum = builder.pingNum;
		this.time = builder.time;
		this.noTxers = builder.noTxers;
		this.posnE = builder.posnE;
		this.posnN = builder.posnN;
		this.roll = builder.roll;
		this.pitch = builder.pitch;
		this.heading = builder.heading;
		this.height = builder.height;
		this.tide = builder.tide;
		this.sos = builder.sos;
		this.txNo = builder.txNo;
		this.txStatus = builder.txStatus;
		this.txPower = builder.txPower;
		this.txAnalogGain = builder.txAnalogGain;
		this.noStaves = builder.noStaves;
		this.boardType = builder.boardType;
		this.boardRevision = builder.boardRevision;
		this.boardSerialNumber = builder.boardSerialNumber;
		this.freq = builder.freq;
		this.frequency = builder.frequency;
		this.trnsTime = builder.trnsTime;
		this.recvTime = builder.recvTime;
		this.sampRate = builder.sampRate;
		this.noSampsOrig = builder.noSampsOrig;
		this.noSampsFile = builder.noSampsFile;
		this.noSampSlots = builder.noSampSlots;
		this.txPosnE = builder.txPosnE;
		this.txPosnN = builder.txPosnN;
		this.txOffsetHeight = builder.txOffsetHeight;
		this.txOffsetForward = builder.txOffsetForward;
		this.txOffsetStarboard = builder.txOffsetStarboard;
		this.txOffsetAzimuth = builder.txOffsetAzimuth;
		this.txOffsetElevation = builder.txOffsetElevation;
		this.txOffsetSkew = builder.txOffsetSkew;
		this.txOffsetTime = builder.txOffsetTime;
		this.txOffsetWaterdepth = builder.txOffsetWaterdepth;
		this.samples = builder.samples;
	}

	public String lineName() {
		// Trimmed on each call. writeTo still writes the untrimmed stored name, so padding in the
		// name survives a round trip.
		return this.lineName.trim();
	}

	public long pingNum() {
		return this.pingNum;
	}

	public double time() {
		return this.time;
	}

	public int noTxers() {
		return this.noTxers;
	}

	public double posnE() {
		return this.posnE;
	}

	public double posnN() {
		return this.posnN;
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

	public double tide() {
		return this.tide;
	}

	public double sos() {
		return this.sos;
	}

	public int txNo() {
		// returns the following values:
		// 1 = Port transducer
		// 2 = Stbd transducer
		return this.txNo;
	}

	public int txStatus() {
		return this.txStatus;
	}

	public int txPower() {
		return this.txPower;
	}

	public int txAnalogGain() {
		return this.txAnalogGain;
	}

	public int noStaves() {
		return this.noStaves;
	}

	public int boardType() {
		return this.boardType;
	}

	public int boardRevision() {
		return this.boardRevision;
	}

	public int boardSerialNumber() {
		return this.boardSerialNumber;
	}

	public int freq() {
		return this.freq;
	}

	public double frequency() {
		return this.frequency;
	}

	public int trnsTime() {
		return this.trnsTime;
	}

	public int recvTime() {
		return this.recvTime;
	}

	public int sampRate() {
		return this.sampRate;
	}

	public int noSampsOrig() {
		return this.noSampsOrig;
	}

	public int noSampsFile() {
		return this.noSampsFile;
	}

	public int noSampSlots() {
		return this.noSampSlots;
	}

	public double txPosnE() {
		return this.txPosnE;
	}

	public double txPosnN() {
		return this.txPosnN;
	}

	public double txOffsetHeight() {
		return this.txOffsetHeight;
	}

	public double txOffsetForward() {
		return this.txOffsetForward;
	}

	public double txOffsetStarboard() {
		return this.txOffsetStarboard;
	}

	public double txOffsetAzimuth() {
		return this.txOffsetAzimuth;
	}

	public double txOffsetElevation() {
		return this.txOffsetElevation;
	}

	public double txOffsetSkew() {
		return this.txOffsetSkew;
	}

	public double txOffsetTime() {
		return this.txOffsetTime;
	}

	public double txOffsetWaterdepth() {
		return this.txOffsetWaterdepth;
	}

	public List<Sample> samples() {
		// Read-only view of the internal list; callers cannot add or remove samples through it.
		return Collections.unmodifiableList(this.samples);
	}

	/**
	 * Writes this ping block to an output stream.
	 *
	 * @param out
	 *            the stream to which this block will be written.
	 * @throws IOException
	 *             if the data cannot be written to the specified output stream
	 */
	@Override
	public void writeTo(final BinaryOutputStream out) throws IOException {
		// block header
		out.writeInt32(blockId());
		// Must equal the number of bytes written after the header, so any change to the fields
		// below must also change blockSize.
		out.writeInt32(blockSize());
		// ping-specific data
		out.writeString(this.lineName, Ping.MAX_LINENAME_LENGTH);
		out.writeUInt32(this.pingNum());
		out.writePadding(4);
		out.writeReal64(this.time());
		out.writeInt32(this.noTxers());
		out.writePadding(4);
		out.writeReal64(this.posnE());
		out.writeReal64(this.posnN());
		out.writeReal64(this.roll());
		out.writeReal64(this.pitch());
		out.writeReal64(this.heading());
		out.writeReal64(this.height());
		out.writeReal64(this.tide());
		out.writeReal64(this.sos());
		out.writeUInt8(this.txNo());
		out.writeUInt8(this.txStatus());
		out.writeUInt8(this.txPower());
		out.writePadding(1);
		out.writeInt16(this.txAnalogGain());
		out.writeUInt8(this.noStaves());
		out.writeUInt8(this.boardType());
		out.writeUInt8(this.boardRevision());
		out.writeUInt8(this.boardSerialNumber());
		out.writePadding(1);
		out.writeUInt8(this.freq());
		out.writePadding(4);
		out.writeReal64(this.frequency());
		out.writeInt16(this.trnsTime());
		out.writeInt16(this.recvTime());
		out.writeUInt8(this.sampRate());
		out.writePadding(3);
		out.writeInt32(this.noSampsOrig());
		// Written from noSampsFile; the loop below writes samples.size() entries. The builder
		// keeps these equal whenever samples are set by list or copy.
		out.writeInt32(this.noSampsFile());
		out.writeInt32(this.noSampSlots());
		out.writePadding(4);
		out.writeReal64(this.txPosnE());
		out.writeReal64(this.txPosnN());
		out.writeReal64(this.txOffsetHeight());
		out.writeReal64(this.txOffsetForward());
		out.writeReal64(this.txOffsetStarboard());
		out.writeReal64(this.txOffsetAzimuth());
		out.writeReal64(this.txOffsetElevation());
		out.writeReal64(this.txOffsetSkew());
		out.writeReal64(this.txOffsetTime());
		out.writeReal64(this.txOffsetWaterdepth());

		// Samples follow the fixed 256 bytes with nothing between them, in list order.
		for (final Sample point : this.samples) {
			point.writeTo(out);
		}
	}

	/**
	 * the block ID of this block object.
	 */
	@Override
	public int blockId() {
		return Ping.BLOCKID;
	}

	/**
	 * the number of bytes of this ping block's data, not counting the 8-byte
	 * block header.
	 */
	@Override
	public int blockSize() {
		// 256 bytes of fixed ping fields followed by the samples
		return 256 + (Sample.blockSize() * this.noSampsFile());
	}

	/**
	 * ping block in "text" representation.
	 */
	@Override
	public String toString() {
		// Diagnostic dump only. Its layout is not read back anywhere in this class.
		final StringBuilder sb = new StringBuilder();
		final String nl = System.getProperty("line.separator");
		sb.append("%% SBP_XYZA_PING (");
		sb.append(this.blockSize());
		sb.append(" bytes)");
		sb.append(nl);
		sb.append("LineName: ");
		sb.append(this.lineName.trim());
		sb.append(nl);
		sb.append("PingNum: ");
		sb.append(this.pingNum);
		sb.append(nl);
		sb.append("Time: ");
		sb.append(this.time);
		sb.append(nl);
		sb.append("NoTxers: ");
		sb.append(this.noTxers);
		sb.append(nl);
		sb.append("PosnE: ");
		sb.append(this.posnE);
		sb.append(nl);
		sb.append("PosnN: ");
		sb.append(this.posnN);
		sb.append(nl);
		sb.append("Roll: ");
		sb.append(this.roll);
		sb.append(nl);
		sb.append("Pitch: ");
		sb.append(this.pitch);
		sb.append(nl);
		sb.append("Heading: ");
		sb.append(this.heading);
		sb.append(nl);
		sb.append("Height: ");
		sb.append(this.height);
		sb.append(nl);
		sb.append("Tide: ");
		sb.append(this.tide);
		sb.append(nl);
		sb.append("SOS: ");
		sb.append(this.sos);
		sb.append(nl);
		sb.append("TxNo: ");
		sb.append(this.txNo);
		sb.append(nl);
		sb.append("TxStatus: ");
		sb.append(this.txStatus);
		sb.append(nl);
		sb.append("TxPower: ");
		sb.append(this.txPower);
		sb.append(nl);
		sb.append("TxAnalogGain: ");
		sb.append(this.txAnalogGain);
		sb.append(nl);
		sb.append("NoStaves: ");
		sb.append(this.noStaves);
		sb.append(nl);
		sb.append("BoardType: ");
		sb.append(this.boardType);
		sb.append(nl);
		sb.append("BoardRevision: ");
		sb.append(this.boardRevision);
		sb.append(nl);
		sb.append("BoardSerialNumber: ");
		sb.append(this.boardSerialNumber);
		sb.append(nl);
		sb.append("Freq: ");
		sb.append(this.freq);
		sb.append(nl);
		sb.append("Frequency: ");
		sb.append(this.frequency);
		sb.append(nl);
		sb.append("TrnsTime: ");
		sb.append(this.trnsTime);
		sb.append(nl);
		sb.append("RecvTime: ");
		sb.append(this.recvTime);
		sb.append(nl);
		sb.append("SampRate: ");
		sb.append(this.sampRate);
		sb.append(nl);
		sb.append("NoSampsOrig: ");
		sb.append(this.noSampsOrig);
		sb.append(nl);
		sb.append("NoSampsFile: ");
		sb.append(this.noSampsFile);
		sb.append(nl);
		sb.append("NoSampSlots: ");
		sb.append(this.noSampSlots);
		sb.append(nl);
		sb.append("TxerPosnE: ");
		sb.append(this.txPosnE);
		sb.append(nl);
		sb.append("TxerPosnN: ");
		sb.append(this.txPosnN);
		sb.append(nl);
		sb.append("OffsetHeight: ");
		sb.append(this.txOffsetHeight);
		sb.append(nl);
		sb.append("OffsetForward: ");
		sb.append(this.txOffsetForward);
		sb.append(nl);
		sb.append("OffsetStarboard: ");
		sb.append(this.txOffsetStarboard);
		sb.append(nl);
		sb.append("OffsetAzimuth: ");
		sb.append(this.txOffsetAzimuth);
		sb.append(nl);
		sb.append("OffsetElevation: ");
		sb.append(this.txOffsetElevation);
		sb.append(nl);
		sb.append("OffsetSkew: ");
		sb.append(this.txOffsetSkew);
		sb.append(nl);
		sb.append("OffsetTime: ");
		sb.append(this.txOffsetTime);
		sb.append(nl);
		sb.append("OffsetWaterDepth: ");
		sb.append(this.txOffsetWaterdepth);
		sb.append(nl);

		// Each sample's own toString is appended as is, with no separator added here.
		for (final Sample point : this.samples) {
			sb.append(point);
		}

		return sb.toString();
	}

	/**
	 * Convenience method. Port transducer? This method checks to see if this
	 * ping was transmitted by the port transmitter.
	 *
	 * @return true if the port transducer transmitted this ping
	 */
	public boolean isPortTxer() {
		// Compares the whole txNo value, so a value with other bits set besides 0x01 reports
		// false.
		return this.txNo == Ping.TXNO_PORT;
	}

	/**
	 * Convenience method. Starboard transducer? This method checks to see if
	 * this ping was transmitted by the starboard transmitter.
	 *
	 * @return true if the starboard transducer transmitted this ping
	 */
	public boolean isStbdTxer() {
		return this.txNo == Ping.TXNO_STBD;
	}

	/**
	 * Gets the ping mode portion (the low two bits) of the txStatus field of
	 * the ping.
	 *
	 * @return the ping mode, 0 to 3
	 */
	public int pingMode() {
		// For example, txStatus 0x05 gives a ping mode of 1.
		return this.txStatus & 0x3;
	}

	/**
	 * Gets the transmit mode portion of the status field of this ping.
	 *
	 * @return 0x00 for passive (listening only) mode; 0x01 for active
	 *         (transmitting) mode
	 */
	public int transmitMode() {
		// Bit 2 of txStatus. For example, 0x05 gives 1 (active) and 0x03 gives 0 (passive).
		return (this.txStatus >> 2) & 0x1;
	}

	/**
	 * Two-way travel time from the ping position to a sample. Sample y is paired with easting and
	 * x with northing, and z is measured against height. For example, a straight-line distance of
	 * 75 at sos 1500 gives 2 * 75 / 1500 = 0.1.
	 */
	private double timeSinceTransmit(final Sample samp) {
		final double dx = samp.y() - this.posnE;
		final double dy = samp.x() - this.posnN;
		final double dz = samp.z() - this.height;
		final double dist = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
		// assumes straight line back and forth at the same speed of sound.
		return (2.0 * dist) / this.sos;
	}

	/**
	 * Ping time plus the full two-way travel time; with the 0.1 example it returns time + 0.1.
	 */
	public double sampleTime(final Sample samp) {
		return this.time + this.timeSinceTransmit(samp);
	}

	/**
	 * Ping time plus the one-way travel time; with the 0.1 example it returns time + 0.05.
	 */
	public double halfTime(final Sample samp) {
		return this.time + (this.timeSinceTransmit(samp) / 2.0);
	}

	/**
	 * Copy of this ping with a new sample list. noSampsFile follows the new list size, while
	 * noSampsOrig and noSampSlots keep this ping's values.
	 */
	public Ping newWithSamples(final List<Sample> samples) {
		final Ping.Builder builder = new Ping.Builder(this);
		builder.samples(samples);
		return builder.build();
	}

	/**
	 * Returns a newly instantiated Ping from the given binary input
	 * stream. Advances the stream past the block.
	 */
	public static Ping newFromStream(final BinaryInputStream in)
			throws IOException {
		// The stream must be positioned just past this block's 8-byte header, since the builder
		// starts reading at lineName.
		return new Ping.Builder(in).build();
	}
}

/*
 * Holds one sonar ping record of block type 82: a fixed-layout body of navigation, attitude,
 * transducer and board fields, followed by a run of Sample2 records. Builder either reads that
 * body from a BinaryInputStream in wire order, or copies an existing Ping2 so the line name,
 * status byte or samples can be replaced. Every field passes through a setter that range-checks it
 * before build() hands the values to the private constructor. writeTo emits an id and size header
 * and then the same layout, and blockSize must agree with the bytes it writes. Helper methods
 * decode bits of the status byte and derive sample times from the ping position and the speed of
 * sound.
 */
package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ping record (SXP block type = 82).
 *
 */
public final class Ping2 implements BinaryBlock
{
	/**
	 * blockId() reports this value, isPing2 tests against it, and writeTo writes it as the first
	 * header int.
	 */
	public final static int BLOCKID      = 82;

	/**
	 * One value serves three places: the fixed read width, the fixed write width and the length
	 * limit in lineName(). Changing it moves every later offset and the 264 in blockSize.
	 */
	private static final int MAX_LINENAME_LENGTH = 40;

	/** Transducer number: port */
	public final static int TXNO_PORT = 1;
	/** Transducer number: starboard */
	public final static int TXNO_STBD = 2;

	/**
	 * Codes for the boardType byte. boardType() returns the raw value, which callers compare
	 * against these.
	 */
	public final static int BRD_TYPE_117_Q0 = 1;
	public final static int BRD_TYPE_117 = 2;
	public final static int BRD_TYPE_ISA = 3;
	public final static int BRD_TYPE_234 = 4;
	public final static int BRD_TYPE_117_A = 5;
	public final static int BRD_TYPE_234_A = 6;
	public final static int BRD_TYPE_468_A = 7;
	public final static int BRD_TYPE_USB_468 = 8;

	/**
	 * These codes are numbered separately from the board types. For example, 5 is both
	 * BRD_TYPE_117_A and TXD_TYPE_234, so the two sets must not be mixed.
	 */
	public final static int TXD_TYPE_117 = 10;
	public final static int TXD_TYPE_234 = 5;
	public final static int TXD_TYPE_468 = 13;
	public final static int TXD_TYPE_NO_CONN = 15;

	/**
	 * These 0–3 values cover the same range that pingMode() extracts from the low two bits of
	 * txStatus.
	 */
	public final static int SONAR_SEL_OFF = 0;
	public final static int SONAR_SEL_SINGLE = 1;
	public final static int SONAR_SEL_ALT = 2;
	public final static int SONAR_SEL_SIM = 3;

	/**
	 * These 0–1 values cover the same range that transmitMode() extracts from bit 2 of txStatus.
	 */
	public final static int SONAR_PASSIVE = 0;
	public final static int SONAR_ACTIVE = 1;

	/**
	 * Kept exactly as read or set, possibly with trailing spaces. lineName() and toString trim it,
	 * but writeTo writes it untrimmed.
	 */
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
	private final double sos;			// speed of sound
	private final int txNo;
	private final int txStatus;
	private final int txPower;
	private final int txAnalogGain;
	private final int noStaves;
	private final int boardType;
	private final int boardRevision;
	private final int boardSerialNumber;
	/**
	 * freq is the raw 0–255 code byte. frequency is a separate double that the builder limits to
	 * 117000–469000.
	 */
	private final int freq;
	private final double frequency;
	private final int trnsTime;
	private final int recvTime;
	private final int sampRate;
	private final int noSampsOrig;
	/**
	 * Must equal samples.size(), because blockSize multiplies by it while writeTo writes the list
	 * itself. The builder keeps the two in step.
	 */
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
	private final double txOffsetPitch;

	/**
	 * Samples in stream order. writeTo writes them after the fixed 264-byte body.
	 */
	private final List<Sample2> samples;

	/**
	 * Decides by block id alone, so it works on any BinaryBlock.
	 */
	public static boolean isPing2(final BinaryBlock block)
	{
		return (block.blockId() == BLOCKID);
	}

	/**
	 * Only two constructors exist, one from a stream and one from an existing ping, and most
	 * setters are private. Code outside Ping2 can therefore change only lineName, txStatus and
	 * samples before build(). Each setter throws IllegalStateException when its value falls
	 * outside the limits below, and fields set earlier keep their values.
	 */
	public static class Builder
	{
		private static final double MIN_ROLL = -90.0;
		private static final double MAX_ROLL = 90.0;

		/**
		 * Limits for the time field in seconds. time() compares the double value inclusively at
		 * both ends.
		 */
		private static final int MIN_TIME_1990 = 631152000;	// sec since 1970
		private static final int MAX_TIME_2020 = 1577836800;


		private static final int MIN_NOTXERS = 1;
		private static final int MIN_PINGNUM = 0;

		private static final double MIN_PITCH = -90.0;
		private static final double MAX_PITCH = 90.0;

		private static final double MIN_HEADING = -360.0;
		private static final double MAX_HEADING = 360.0;

		private static final double MIN_HEIGHT = -8000.0;
		private static final double MAX_HEIGHT = 10000.0;

		private static final double MIN_TIDE = -8000.0;
		private static final double MAX_TIDE = 10000.0;

		private static final double MIN_SPEEDOFSOUND = 1000.0;
		private static final double MAX_SPEEDOFSOUND = 1600.0;

		private static final int MIN_BOARDSERIALNUMBER = 0;
		private static final int MAX_BOARDSERIALNUMBER = 255;

		private static final int MIN_BOARDTYPE = 0;
		private static final int MAX_BOARDTYPE = 255;

		private static final double MIN_FREQUENCY = 117000.0;
		private static final double MAX_FREQUENCY = 469000.0;
		private static final int MIN_FREQUENCY_CODE = 0;
		private static final int MAX_FREQUENCY_CODE = 255;

		private static final int MIN_NOSAMPSFILE = 0;
		private static final int MIN_NOSAMPSLOTS = 0;
		private static final int MIN_NOSAMPSORIG = 0;

		private static final int MIN_NOSTAVES = 0;
		private static final int MAX_NOSTAVES = 255;

		private static final double MIN_POSNOFFSETAZIMUTH = -180.0;
		private static final double MAX_POSNOFFSETAZIMUTH = 180.0;
		private static final double MIN_POSNOFFSETELEVATION = -180.0;
		private static final double MAX_POSNOFFSETELEVATION = 180.0;
		private static final double MIN_POSNOFFSETFORWARD = -500.0;
		private static final double MAX_POSNOFFSETFORWARD = 500.0;
		private static final double MIN_POSNOFFSETHEIGHT = -500.0;
		private static final double MAX_POSNOFFSETHEIGHT = 500.0;
		private static final double MIN_POSNOFFSETSKEW = -180.0;
		private static final double MAX_POSNOFFSETSKEW = 180.0;
		private static final double MIN_POSNOFFSETSTARBOARD = -500.0;
		private static final double MAX_POSNOFFSETSTARBOARD = 500.0;
		/**
		 * These limits are ints but are compared with a double, so 10000.0 passes and 10000.5 is
		 * rejected.
		 */
		private static final int MIN_POSNOFFSETWATERDEPTH = 0;
		private static final int MAX_POSNOFFSETWATERDEPTH = 10000;
		private static final double MIN_POSNOFFSETPITCH = -180.0;
		private static final double MAX_POSNOFFSETPITCH = 180.0;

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

		private static final int MAX_TXPOWER = 255;
		private static final int MIN_TXPOWER = 0;

		private static final int MAX_TXSTAT = 255;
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
		private double txOffsetPitch;

		private List<Sample2> samples;

		/**
		 * Reads in exactly the order writeTo writes, starting at the line name, so the caller must
		 * already have consumed the 8-byte id and size header. The padding skips keep each double
		 * on an 8-byte offset counted from the name's first byte.
		 */
		public Builder(final BinaryInputStream in)
			throws IOException
		{
			// blockSize counts this field as 40 bytes. Any name shorter than that still occupies
			// the full width in the layout.
			lineName(in.readString(MAX_LINENAME_LENGTH));	// (char)
			pingNum(in.readUInt32());			// uint32
			// The name (40) plus pingNum (4) ends at offset 44, so 4 bytes of padding put time at
			// 48.
			in.skipPadding(4);				// (double needs 64-bit boundary)
			time(in.readReal64());				// double
			noTxers(in.readInt32());			// int32
			// time ends at 56 and noTxers at 60, so 4 bytes of padding put posnE at 64.
			in.skipPadding(4);				// (double needs 64-bit boundary)
			posnE(in.readReal64());				// double
			posnN(in.readReal64());				// double
			roll(in.readReal64());				// double
			pitch(in.readReal64());				// double
			heading(in.readReal64());			// double
			height(in.readReal64());			// double
			tide(in.readReal64());				// double
			sos(in.readReal64());				// double
			// The eight doubles from 64 end at 128. txNo, txStatus and txPower take 128–130,
			// padding takes 131, and the gain starts at 132.
			txNo(in.readUInt8());				// uint8
			txStatus(in.readUInt8());			// uint8 (see field enumeration above)
			txPower(in.readUInt8());			// uint8
			in.skipPadding(1);				// (int16 needs double-byte boundary)
			txAnalogGain(in.readInt16());			// int16
			noStaves(in.readUInt8());			// uint8
			boardType(in.readUInt8());			// uint8
			boardRevision(in.readUInt8());			// uint8
			boardSerialNumber(in.readUInt8());		// uint8
			// The four board bytes sit at 134–137 and this pad at 138. freq is at 139, then 4
			// bytes of padding put frequency at 144.
			in.skipPadding(1);				// (padding)
			freqCode(in.readUInt8());			// uint8
			in.skipPadding(4);				// (double needs 64-bit boundary)
			frequency(in.readReal64());			// double
			trnsTime(in.readInt16());			// int16
			recvTime(in.readInt16());			// int16
			// trnsTime sits at 152, recvTime at 154 and sampRate at 156. Three bytes of padding
			// then align the int32 counts at 160.
			sampRate(in.readUInt8());			// uint8
			in.skipPadding(3);				// (int32 noSamps needs 32-bit boundary)
			noSampsOrig(in.readInt32());			// int32
			noSampsFile(in.readInt32());			// int32
			noSampSlots(in.readInt32());			// int32
			// The three int32s end at 172, so 4 bytes of padding put the eleven doubles at
			// 176–263. That gives the 264-byte fixed body.
			in.skipPadding(4);				// (double precision needs 64-bit boundary)
			txPosnE(in.readReal64());			// double
			txPosnN(in.readReal64());			// double
			txOffsetHeight(in.readReal64());		// double
			txOffsetForward(in.readReal64());		// double
			txOffsetStarboard(in.readReal64());		// double
			txOffsetAzimuth(in.readReal64());		// double
			txOffsetElevation(in.readReal64());		// double
			txOffsetSkew(in.readReal64());			// double
			txOffsetTime(in.readReal64());			// double
			txOffsetWaterdepth(in.readReal64());		// double
			txOffsetPitch(in.readReal64());			// double

			// The loop count comes from the noSampsFile value read just above, and 0 yields an
			// empty list. noSampsOrig and noSampSlots play no part in how many samples are
			// consumed. Each Sample2.Builder reads one sample from the stream.
			samples = new ArrayList<Sample2>();
			for (int i=0; i<noSampsFile; i++) {
				samples.add(new Sample2.Builder(in).build());
			}

		}

		/**
		 * Goes through the same checked setters, so the copied values are validated again. The
		 * name arrives through the trimming accessor, so the copy holds the trimmed name.
		 */
		public Builder(final Ping2 ping)
		{
				lineName(ping.lineName());
				pingNum(ping.pingNum());
				time(ping.time());
				noTxers(ping.noTxers());
				posnE(ping.posnE());
				posnN(ping.posnN());
				roll(ping.roll());
				pitch(ping.pitch());
				heading(ping.heading());
				height(ping.height());
				tide(ping.tide());
				sos(ping.sos());
				txNo(ping.txNo());
				txStatus(ping.txStatus());
				txPower(ping.txPower());
				txAnalogGain(ping.txAnalogGain());
				noStaves(ping.noStaves());
				boardType(ping.boardType());
				boardRevision(ping.boardRevision());
				boardSerialNumber(ping.boardSerialNumber());
				freqCode(ping.freq());
				frequency(ping.frequency());
				trnsTime(ping.trnsTime());
				recvTime(ping.recvTime());
				sampRate(ping.sampRate());
				noSampsOrig(ping.noSampsOrig());
				noSampsFile(ping.noSampsFile());
				noSampSlots(ping.noSampSlots());

				txPosnE(ping.txPosnE());
				txPosnN(ping.txPosnN());
				txOffsetHeight(ping.txOffsetHeight());
				txOffsetForward(ping.txOffsetForward());
				txOffsetStarboard(ping.txOffsetStarboard());
				txOffsetAzimuth(ping.txOffsetAzimuth());
				txOffsetElevation(ping.txOffsetElevation());
				txOffsetSkew(ping.txOffsetSkew());
				txOffsetTime(ping.txOffsetTime());
				txOffsetWaterdepth(ping.txOffsetWaterdepth());
				txOffsetPitch(ping.txOffsetPitch());

				// Uses a new list, so later changes through samples() leave the source ping's list
				// alone, though the Sample2 objects themselves are shared. noSampsFile is then
				// recomputed from the list's actual size.
				samples = new ArrayList<Sample2>(ping.samples().size());
				samples.addAll(ping.samples());
				noSampsFile(samples.size());
		}

		/**
		 * A null value throws NullPointerException at length(). A 40-character name is accepted
		 * and a 41-character one is rejected, while shorter names are stored as given.
		 */
		public Builder lineName(final String value)
		{
			if (value.length() > MAX_LINENAME_LENGTH) {
				throw new IllegalStateException("MAX_LINENAME_LENGTH: "+MAX_LINENAME_LENGTH+" lineName.length(): "+value.length());
			}
			this.lineName = value;
			return this;
		}

		private Builder pingNum(final long value)
		{
			if (value < MIN_PINGNUM) {
				throw new IllegalStateException("MIN_PINGNUM: "+MIN_PINGNUM+" pingNum: "+value);
			}
			this.pingNum = value;
			return this;
		}

		private Builder time(final double value)
		{
			// Both bounds are inclusive, so a value exactly at either limit is accepted.
			if (value < MIN_TIME_1990 || MAX_TIME_2020 < value) {
				throw new IllegalStateException("MIN_TIME_1990: "+MIN_TIME_1990+" MAX_TIME_2020: "+MAX_TIME_2020+" time: "+value);
			}
			this.time = value;
			return this;
		}

		private Builder noTxers(final int value)
		{
			if (value < MIN_NOTXERS) {
				throw new IllegalStateException("MIN_NOTXERS: "+MIN_NOTXERS+" noTxers: "+value);
			}
			this.noTxers = value;
			return this;
		}

		private Builder posnE(final double value)
		{
			this.posnE = value;
			return this;
		}

		private Builder posnN(final double value)
		{
			this.posnN = value;
			return this;
		}

		private Builder roll(final double value)
		{
			if (value < MIN_ROLL || MAX_ROLL < value) {
				throw new IllegalStateException("MIN_ROLL: "+MIN_ROLL+" MAX_ROLL: "+MAX_ROLL+" roll: "+value);
			}
			this.roll = value;
			return this;
		}

		private Builder pitch(final double value)
		{
			if (value < MIN_PITCH || MAX_PITCH < value) {
				throw new IllegalStateException("MIN_PITCH: "+MIN_PITCH+" MAX_PITCH: "+MAX_PITCH+" pitch: "+value);
			}
			this.pitch = value;
			return this;
		}

		/**
		 * Both -360 and 360 are accepted and nothing normalizes the value, so one direction can be
		 * stored in two forms, such as -90 and 270.
		 */
		private Builder heading(final double value)
		{
			if (value < MIN_HEADING || MAX_HEADING < value) {
				throw new IllegalStateException("MIN_HEADING: "+MIN_HEADING+" MAX_HEADING: "+MAX_HEADING+" heading: "+value);
			}
			this.heading = value;
			return this;
		}

		private Builder height(final double value)
		{
			if (value < MIN_HEIGHT || MAX_HEIGHT < value) {
				throw new IllegalStateException("MIN_HEIGHT: "+MIN_HEIGHT+" MAX_HEIGHT: "+MAX_HEIGHT+" height: "+value);
			}
			this.height = value;
			return this;
		}

		private Builder tide(final double value)
		{
			if (value < MIN_TIDE || MAX_TIDE < value) {
				throw new IllegalStateException("MIN_TIDE: "+MIN_TIDE+" MAX_TIDE: "+MAX_TIDE+" tide: "+value);
			}
			this.tide = value;
			return this;
		}

		private Builder sos(final double value)
		{
			if (value < MIN_SPEEDOFSOUND || MAX_SPEEDOFSOUND < value) {
				throw new IllegalStateException("MIN_SPEEDOFSOUND: "+MIN_SPEEDOFSOUND+" MAX_SPEEDOFSOUND: "+MAX_SPEEDOFSOUND+" sos: "+value);
			}
			this.sos = value;
			return this;
		}

		private Builder txNo(final int value)
		{
			if (value < MIN_TXNO || MAX_TXNO < value) {
				throw new IllegalStateException("MIN_TXNO: "+MIN_TXNO+" MAX_TXNO: "+MAX_TXNO+"txNo: "+value);
			}
			this.txNo = value;
			return this;
		}

		/**
		 * Public, so callers may rewrite the status byte. The value must be 0–255; pingMode reads
		 * its low two bits and transmitMode reads bit 2. For example, 5 (binary 101) gives
		 * pingMode 1 and transmitMode 1.
		 */
		public Builder txStatus(final int value)
		{
			if (value < MIN_TXSTAT || MAX_TXSTAT < value) {
				throw new IllegalStateException("MIN_TXSTAT: "+MIN_TXSTAT+" MAX_TXSTAT: "+MAX_TXSTAT+" txStat: "+value);
			}

			this.txStatus = value;
			return this;
		}

		private Builder txPower(final int value)
		{
			if (value < MIN_TXPOWER || MAX_TXPOWER < value) {
				throw new IllegalStateException("MIN_TXPOWER: "+MIN_TXPOWER+" MAX_TXPOWER: "+MAX_TXPOWER+" txPower: "+value);
			}
			this.txPower = value;
			return this;
		}


		private Builder txAnalogGain(final int value)
		{
			if (value < MIN_TXANALOGGAIN || MAX_TXANALOGGAIN < value) {
				throw new IllegalStateException("MIN_TXANALOGGAIN: "+MIN_TXANALOGGAIN+" MAX_TXANALOGGAIN: "+MAX_TXANALOGGAIN+" txAnalogGain: "+value);
			}
			this.txAnalogGain = value;
			return this;
		}

		private Builder noStaves(final int value)
		{
			if (value < MIN_NOSTAVES || MAX_NOSTAVES < value) {
				throw new IllegalStateException("MIN_NOSTAVES: "+MIN_NOSTAVES+" MAX_NOSTAVES: "+MAX_NOSTAVES+" noStaves: "+value);
			}
			this.noStaves = value;
			return this;
		}

		private Builder boardType(final int value)
		{
			if (value < MIN_BOARDTYPE || MAX_BOARDTYPE < value) {
				throw new IllegalStateException("MIN_BOARDTYPE: "+MIN_BOARDTYPE+" MAX_BOARDTYPE: "+MAX_BOARDTYPE+" boardType: "+value);
			}
			this.boardType = value;
			return this;
		}

		/**
		 * Unlike the other board fields, this one is stored without a range check.
		 */
		private Builder boardRevision(final int value)
		{
			this.boardRevision = (value);
			return this;
		}

		private Builder boardSerialNumber(final int value)
		{
			if (value < MIN_BOARDSERIALNUMBER || MAX_BOARDSERIALNUMBER < value) {
				throw new IllegalStateException("MIN_BOARDSERIALNUMBER: "+MIN_BOARDSERIALNUMBER+"MAX_BOARDSERIALNUMBER: "+MAX_BOARDSERIALNUMBER+" boardSerialNumber: "+value);
			}
			this.boardSerialNumber = value;
			return this;
		}

		/**
		 * Sets the freq field, which the accessor freq() returns and writeTo writes as one byte.
		 */
		private Builder freqCode(final int value)
		{
			if (value < MIN_FREQUENCY_CODE || MAX_FREQUENCY_CODE < value) {
				throw new IllegalStateException("MIN_FREQUENCY_CODE: "+MIN_FREQUENCY_CODE+"MAX_FREQUENCY_CODE: "+MAX_FREQUENCY_CODE+"freq: "+value);
			}
			this.freq = value;
			return this;
		}

		/**
		 * This is the decoded double frequency, separate from the code byte above. Both limits are
		 * inclusive.
		 */
		private Builder frequency(final double value)
		{
			if (value < MIN_FREQUENCY || MAX_FREQUENCY < value) {
				throw new IllegalStateException("MIN_FREQUENCY: "+MIN_FREQUENCY+" MAX_FREQUENCY: "+MAX_FREQUENCY+" frequency: "+value);
			}
			this.frequency = value;
			return this;
		}

		private Builder trnsTime(final int value)
		{
			if (value < MIN_TRANSTIME || MAX_TRANSTIME < value) {
				throw new IllegalStateException("MIN_TRANSTIME: "+MIN_TRANSTIME+" MAX_TRANSTIME: "+MAX_TRANSTIME+" trnsTime: "+value);
			}
			this.trnsTime = value;
			return this;
		}

		private Builder recvTime(final int value)
		{
			if (value < MIN_RECVTIME || MAX_RECVTIME < value) {
				throw new IllegalStateException("MIN_RECVTIME: "+MIN_RECVTIME+" MAX_RECVTIME: "+MAX_RECVTIME+" recvTime: "+value);
			}
			this.recvTime = value;
			return this;
		}

		private Builder sampRate(final int value)
		{
			if (value < MIN_SAMPRATE || MAX_SAMPRATE < value) {
				throw new IllegalStateException("MIN_SAMPRATE: "+MIN_SAMPRATE+" MAX_SAMPRATE: "+MAX_SAMPRATE+" sampRate: "+value);
			}
			this.sampRate = value;
			return this;
		}

		private Builder noSampsOrig(final int value)
		{
			if (value < MIN_NOSAMPSORIG) {
				throw new IllegalStateException("MIN_NOSAMPSORIG: "+MIN_NOSAMPSORIG+" noSampsOrig: "+value);
			}
			this.noSampsOrig = value;
			return this;
		}

		/**
		 * The stream constructor calls this before its sample loop, so the value decides how many
		 * samples are read. samples() sets the field directly instead.
		 */
		private Builder noSampsFile(final int value)
		{
			if (value < MIN_NOSAMPSFILE) {
				throw new IllegalStateException("MIN_SAMPSFILE: "+MIN_NOSAMPSFILE+" noSampsFile: "+value);
			}
			this.noSampsFile = value;
			return this;
		}

		private Builder noSampSlots(final int value)
		{
			if (value < MIN_NOSAMPSLOTS) {
				throw new IllegalStateException("MIN_NOSAMPSLOTS: "+MIN_NOSAMPSLOTS+" noSampSlots: "+value);
			}
			this.noSampSlots = value;
			return this;
		}

		private Builder txPosnE(final double value)
		{
			this.txPosnE = value;
			return this;
		}

		private Builder txPosnN(final double value)
		{
			this.txPosnN = value;
			return this;
		}

		private Builder txOffsetHeight(final double value)
		{
			if (value < MIN_POSNOFFSETHEIGHT || MAX_POSNOFFSETHEIGHT < value) {
				throw new IllegalStateException("MIN_POSOFFSETHEIGHT: "+MIN_POSNOFFSETHEIGHT+" MAX_POSOFFSETHEIGHT "+MAX_POSNOFFSETHEIGHT+" posnOffsetHeight: "+value);
			}
			this.txOffsetHeight = value;
			return this;
		}

		private Builder txOffsetForward(final double value)
		{
			if (value < MIN_POSNOFFSETFORWARD || MAX_POSNOFFSETFORWARD < value) {
				throw new IllegalStateException("MIN_POSNOFFSETFORWARD: "+MIN_POSNOFFSETFORWARD+" MAX_POSNOFFSETFORWARD: "+MAX_POSNOFFSETFORWARD+" posnOffsetForward: "+value);
			}
			this.txOffsetForward = value;
			return this;
		}

		private Builder txOffsetStarboard(final double value)
		{
			if (value < MIN_POSNOFFSETSTARBOARD || MAX_POSNOFFSETSTARBOARD < value) {
				throw new IllegalStateException("MIN_POSNOFFSETSTARBOARD: "+MIN_POSNOFFSETSTARBOARD+"MAX_POSNOFFSETSTARBOARD: "+MAX_POSNOFFSETSTARBOARD+" posnOffsetStarboard: "+value);
			}
			this.txOffsetStarboard = value;
			return this;
		}

		private Builder txOffsetAzimuth(final double value)
		{
			if (value < MIN_POSNOFFSETAZIMUTH || MAX_POSNOFFSETAZIMUTH < value) {
				throw new IllegalStateException("MIN_POSNOFFSEAZIMUTH: "+MIN_POSNOFFSETAZIMUTH+"MAX_POSNOFFSETAZIMUTH: "+MAX_POSNOFFSETAZIMUTH+"posnOffsetAzimuth: "+value);
			}
			this.txOffsetAzimuth = value;
			return this;
		}

		private Builder txOffsetElevation(final double value)
		{
			if (value < MIN_POSNOFFSETELEVATION || MAX_POSNOFFSETELEVATION < value) {
				throw new IllegalStateException("MIN_POSNOFFSETELEVATION: "+MIN_POSNOFFSETELEVATION+"MAX_POSNOFFSETELEVATION: "+MAX_POSNOFFSETELEVATION+" posnOffsetElevation: "+value);
			}
			this.txOffsetElevation = value;
			return this;
		}

		private Builder txOffsetSkew(final double value)
		{
			if (value < MIN_POSNOFFSETSKEW || MAX_POSNOFFSETSKEW < value) {
				throw new IllegalStateException("MIN_POSNOFFSETSKEW: "+MIN_POSNOFFSETSKEW+" MAX_POSNOFFSETSKEW: "+MAX_POSNOFFSETSKEW+" posnOffsetSkew: "+value);
			}
			this.txOffsetSkew = value;
			return this;
		}

		private Builder txOffsetTime(final double value)
		{
			this.txOffsetTime = value;
			return this;
		}

		private Builder txOffsetWaterdepth(final double value)
		{
			if (value < MIN_POSNOFFSETWATERDEPTH || MAX_POSNOFFSETWATERDEPTH < value) {
				throw new IllegalStateException("MIN_POSNOFFSETWATERDEPTH: "+MIN_POSNOFFSETWATERDEPTH+" MAX_POSNOFFSETWATERDEPTH: "+MAX_POSNOFFSETWATERDEPTH+" posnOffsetWaterdepth: "+value);
			}
			this.txOffsetWaterdepth = value;
			return this;
		}

		private Builder txOffsetPitch(final double value)
		{
			if (value < MIN_POSNOFFSETPITCH || MAX_POSNOFFSETPITCH < value) {
				throw new IllegalStateException("MIN_POSNOFFSETPITCH: "+MIN_POSNOFFSETPITCH+" MAX_POSNOFFSETPITCH: "+MAX_POSNOFFSETPITCH+" posnOffsetPitch: "+value);
			}
			this.txOffsetPitch = value;
			return this;
		}

		/**
		 * Copies the given list and sets noSampsFile to its size, so blockSize and writeTo stay
		 * consistent. A null list throws NullPointerException at size(). An empty list gives
		 * noSampsFile 0 and a 264-byte body.
		 */
		public Builder samples(final List<Sample2> values)
		{
			this.samples = new ArrayList<Sample2>(values.size());
			this.samples.addAll(values);
			this.noSampsFile = this.samples.size();
			return this;
		}

		/**
		 * No cross-field checks happen beyond the setters. Each call creates a new Ping2 that
		 * takes the builder's current samples list by reference, so two builds from one builder
		 * share that list.
		 */
		public Ping2 build()
		{
			return new Ping2(this);
		}

	}

	/**
	 * Copies the builder's values without validating them again, relying on the setters having
	 * done so.
	 */
	private Ping2(final Builder builder)
	{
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
		this.txOffsetPitch = builder.txOffsetPitch;

		// Stored by reference. samples() on the builder replaces the list rather than changing it,
		// so a built ping is not affected by it.
		this.samples = builder.samples;
	}

	/**
	 * Trims on every call, so a stored "LINE1   " comes back as "LINE1". The untrimmed value is
	 * kept for writeTo.
	 */
	public String lineName() { return this.lineName.trim(); }
	public long pingNum() { return this.pingNum; }
	public double time() { return this.time; }
	public int noTxers() { return this.noTxers; }

	public double posnE() { return this.posnE; }
	public double posnN() { return this.posnN; }
	public double roll() { return this.roll; }
	public double pitch() { return this.pitch; }
	public double heading() { return this.heading; }
	public double height() { return this.height; }
	public double tide() { return this.tide; }
	public double sos() { return this.sos; }

	public int txNo() { return this.txNo; }
	public int txStatus() { return this.txStatus; }
	public int txPower() { return this.txPower; }
	public int txAnalogGain() { return this.txAnalogGain; }

	public int noStaves() { return this.noStaves; }
	public int boardType() { return this.boardType; }
	public int boardRevision() { return this.boardRevision; }
	public int boardSerialNumber() { return this.boardSerialNumber; }

	public int freq() { return this.freq; }

	public double frequency() { return this.frequency; }

	public int trnsTime() { return this.trnsTime; }
	public int recvTime() { return this.recvTime; }

	public int sampRate() { return this.sampRate; }

	public int noSampsOrig() { return this.noSampsOrig; }

	public int noSampsFile() { return this.noSampsFile; }
	public int noSampSlots() { return this.noSampSlots; }

	public double txPosnE() { return this.txPosnE; }
	public double txPosnN() { return this.txPosnN; }
	public double txOffsetHeight() { return this.txOffsetHeight; }
	public double txOffsetForward() { return this.txOffsetForward; }
	public double txOffsetStarboard() { return this.txOffsetStarboard; }

	public double txOffsetAzimuth() { return this.txOffsetAzimuth; }
	public double txOffsetElevation() { return this.txOffsetElevation; }
	public double txOffsetSkew() { return this.txOffsetSkew; }
	public double txOffsetTime() { return this.txOffsetTime; }

	public double txOffsetWaterdepth() { return this.txOffsetWaterdepth; }
	public double txOffsetPitch() { return this.txOffsetPitch; }
	/**
	 * Returns a read-only view of the list, but the Sample2 objects inside are not copied.
	 */
	public List<Sample2> samples() { return Collections.unmodifiableList(this.samples); }

	/**
	 * Writes the two header ints, then the fields in the same order the stream constructor reads
	 * them. Any change here must be mirrored there and in blockSize's 264.
	 */
	public void writeTo(final BinaryOutputStream out)
		throws IOException
	{
		out.writeInt32(blockId());				// (header)
		out.writeInt32(blockSize());				// (header)

		// Writes the raw field rather than lineName(), so trailing spaces from the input are
		// written back.
		out.writeString(this.lineName, MAX_LINENAME_LENGTH);	// (char)
		out.writeUInt32(pingNum());				// uint32
		out.writePadding(4);					// (double needs 64-bit boundary)
		out.writeReal64(time());				// double
		out.writeInt32(noTxers());				// int32
		out.writePadding(4);					// (double needs 64-bit boundary)
		out.writeReal64(posnE());				// double
		out.writeReal64(posnN());				// double
		out.writeReal64(roll());				// double
		out.writeReal64(pitch());				// double
		out.writeReal64(heading());				// double
		out.writeReal64(height());				// double
		out.writeReal64(tide());				// double
		out.writeReal64(sos());					// double
		out.writeUInt8(txNo());					// uint8
		out.writeUInt8(txStatus());				// uint8 (see field enumeration above)
		out.writeUInt8(txPower());				// uint8
		out.writePadding(1);					// (int16 needs double-byte boundary)
		out.writeInt16(txAnalogGain());				// int16
		out.writeUInt8(noStaves());				// uint8
		out.writeUInt8(boardType());				// uint8
		out.writeUInt8(boardRevision());			// uint8
		out.writeUInt8(boardSerialNumber());			// uint8
		out.writePadding(1);					// (padding)
		out.writeUInt8(freq());					// uint8
		out.writePadding(4);					// (double needs 64-bit boundary)
		out.writeReal64(frequency());				// double
		out.writeInt16(trnsTime());				// int16
		out.writeInt16(recvTime());				// int16
		out.writeUInt8(sampRate());				// uint8
		out.writePadding(3);					// (int32 noSamps needs 32-bit boundary)
		out.writeInt32(noSampsOrig());				// int32
		out.writeInt32(noSampsFile());				// int32
		out.writeInt32(noSampSlots());				// int32
		out.writePadding(4);					// (double precision needs 64-bit boundary)
		out.writeReal64(txPosnE());				// double
		out.writeReal64(txPosnN());				// double
		out.writeReal64(txOffsetHeight());			// double
		out.writeReal64(txOffsetForward());			// double
		out.writeReal64(txOffsetStarboard());			// double
		out.writeReal64(txOffsetAzimuth());			// double
		out.writeReal64(txOffsetElevation());			// double
		out.writeReal64(txOffsetSkew());			// double
		out.writeReal64(txOffsetTime());			// double
		out.writeReal64(txOffsetWaterdepth());			// double
		out.writeReal64(txOffsetPitch());			// double

		// Writes the samples in list order. The builder keeps their count equal to the noSampsFile
		// written above.
		for (Sample2 point : this.samples) point.writeTo(out);
	}

	public int blockId()
	{
		return Ping2.BLOCKID;
	}

	/**
	 * 264 is the fixed body without the two header ints. It is 176 bytes of fields and padding
	 * before the eleven doubles, plus 88 for those doubles. With two samples the result is 264 + 2
	 * × Sample2.blockSize().
	 */
	public int blockSize()
	{
		return 264 + (Sample2.blockSize() * noSampsFile());
	}

	/**
	 * Builds one labelled line per field, using the platform line.separator. Each sample is then
	 * appended through its own toString, with no separator added here.
	 */
	@Override public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		final String nl = System.getProperty("line.separator");
		sb.append("%% SBP_XYZA_PING2 (");
		sb.append(blockSize());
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
		sb.append("OffsetPitch: ");
		sb.append(this.txOffsetPitch);
		sb.append(nl);

		for (final Sample2 s: this.samples) {
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * txNo 1 makes this true and txNo 2 makes isStbdTxer true. Any other value makes both false.
	 */
	public boolean isPortTxer()
	{
		return this.txNo == TXNO_PORT;
	}

	public boolean isStbdTxer()
	{
		return this.txNo == TXNO_STBD;
	}

	public int pingMode()
	{
		// For example, txStatus 6 (binary 110) yields 2.
		return (this.txStatus & 0x03);
	}

	public int transmitMode()
	{
		// Shifts bit 2 down. For example, txStatus 6 yields 1 and txStatus 3 (binary 011) yields
		// 0.
		return (this.txStatus >> 2) & 0x01;
	}

	/** Two-way travel time from the ping position to the sample. */
	private double timeSinceTransmit(final Sample2 samp)
	{
		// Pairs the sample's y with easting, x with northing and z with height. It doubles the
		// straight-line distance and divides by sos. For example, dx 600, dy 0 and dz 450 give 750
		// m, and at an sos of 1500 the result is 1.0.
		final double dx = samp.y() - this.posnE;
		final double dy = samp.x() - this.posnN;
		final double dz = samp.z() - this.height;
		final double dist = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
		return (2.0 * dist) / this.sos;
	}

	public double sampleTime(final Sample2 samp)
	{
		// Adds the full two-way time to the ping time, so the example above adds 1.0.
		return this.time + timeSinceTransmit(samp);
	}

	public double halfTime(final Sample2 samp)
	{
		// Adds half the two-way time, so the example above adds 0.5.
		return this.time + (timeSinceTransmit(samp)/2.0);
	}

	public Ping2 newWithSamples(final List<Sample2> samples)
	{
		// Replaces only the samples. noSampsFile follows the new list, while noSampsOrig and
		// noSampSlots keep this ping's values.
		return new Builder(this).samples(samples).build();
	}

	public static Ping2 newFromStream(final BinaryInputStream in)
		throws IOException
	{
		// Reads one ping body, with the stream positioned just past its header. An out-of-range
		// field throws IllegalStateException and leaves the stream partway through the record.
		return new Builder(in).build();
	}


}

package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;

import java.util.LinkedList;

/**
 * A class designed to hold a buffer of Pings for attitude interpolation.
 */
class PingBuffer {

	/**
	 * A sliding window of the five most recent pings. Index 2 is the middle of a full window.
	 */
	public static final int BUFFER_CAPACITY = 5;
	public static final int BUFFER_CENTER_PING = 2;
	private LinkedList<Ping> activeBuffer;
	private LinkedList<Ping> portBuffer = new LinkedList<Ping>();
	private LinkedList<Ping> stbdBuffer = new LinkedList<Ping>();
	
	public PingBuffer () {
	}

	/**
	 * Add a Ping to the buffer.
	 * @param ping
	 */
	public void addPing(Ping ping) {
		// Seriously, no EG&G ping modes!!!
		assert(ping.pingMode() != Ping.SONAR_SEL_OFF);
		
		// The active buffer is chosen per ping, so every getter reads the side of the most
		// recently added ping.
		this.setActiveBuffer(ping);
		
		// Once full, the oldest ping is dropped first, so the size never exceeds BUFFER_CAPACITY.
		if (this.activeBuffer.size() < BUFFER_CAPACITY) {
			this.activeBuffer.addLast(ping);
		} else {
			this.activeBuffer.removeFirst();
			this.activeBuffer.addLast(ping);
		}
	}
	
	/**
	 * Set active buffer to port or starboard array.
	 * @param ping Ping from which to check port or starboard setting.
	 */
	private void setActiveBuffer(Ping ping) {
		// Only pingMode 3 keeps separate port and starboard windows. Every other mode shares
		// portBuffer.
		if (ping.pingMode() == Ping.SONAR_SEL_SIM) {
			if (ping.isPortTxer()) {
				this.activeBuffer = this.portBuffer;
			} else {
				this.activeBuffer = this.stbdBuffer;
			}
		} else {
			this.activeBuffer = this.portBuffer;
		}		
	}

	/**
	 * Get center ping from buffer.
	 * @return Ping from the center of the PingBuffer.
	 */
	public Ping getCenterPing() {
		// Throws until the active side holds five pings. In mode 3 each side fills independently.
		if (this.isFull()) {
			return this.activeBuffer.get(BUFFER_CENTER_PING);
		} else {
			String msg = "AttitudeInterpolator: too few pings to interpolate: " 
				+ this.activeBuffer.size();
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Get time values from ping PingBuffer.
	 * @return Array of times from each ping in the PingBuffer.
	 */
	public double[] getTimeValues() {
		// Values are in insertion order, oldest first. The length equals the current buffer size
		// and may be below five.
		double[] values = new double[this.activeBuffer.size()];
		for (int i = 0; i < this.activeBuffer.size(); i ++) {
			values[i] = this.activeBuffer.get(i).time();
		}
		return values;
	}

	/**
	 * Get heading values from ping PingBuffer.
	 * @return Array of heading from each ping in the PingBuffer.
	 */
	public double[] getHeadingValues() {
		double[] values = new double[this.activeBuffer.size()];
		for (int i = 0; i < this.activeBuffer.size(); i ++) {
			values[i] = this.activeBuffer.get(i).heading();
		}
		return values;
	}


	/**
	 * Get pitch values from ping PingBuffer.
	 * @return Array of pitch from each ping in the PingBuffer.
	 */
	public double[] getPitchValues() {
		double[] values = new double[this.activeBuffer.size()];
		for (int i = 0; i < this.activeBuffer.size(); i ++) {
			values[i] = this.activeBuffer.get(i).pitch();
		}
		return values;
	}


	/**
	 * Get roll values from ping PingBuffer.
	 * @return Array of roll from each ping in the PingBuffer.
	 */
	public double[] getRollValues() {
		double[] values = new double[this.activeBuffer.size()];
		for (int i = 0; i < this.activeBuffer.size(); i ++) {
			values[i] = this.activeBuffer.get(i).roll();
		}
		return values;
	}

	/**
	 * Get height values from ping PingBuffer.
	 * @return Array of height from each ping in the PingBuffer.
	 */
	public double[] getHeightValues() {
		double[] values = new double[this.activeBuffer.size()];
		for (int i = 0; i < this.activeBuffer.size(); i ++) {
			values[i] = this.activeBuffer.get(i).height();
		}
		return values;
	}

	/**
	 * Return whether PingBuffer is full.
	 * @return True if buffer full, false otherwise.
	 */
	public boolean isFull() {
		return (this.activeBuffer.size() == BUFFER_CAPACITY);
	}
}

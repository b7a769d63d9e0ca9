/*
 * Keeps the mean of the most recent runLength values, using a bounded queue and a running sum.
 * Once the queue is full, each new value replaces the oldest and the sum is adjusted by their
 * difference. Until then, the sum is recomputed on every add. getMean returns NaN when no values
 * have been added.
 */
package gov.pelvovio.wr.sxptools.util;

import java.util.concurrent.LinkedBlockingQueue;

public class RunningMean
{
	private final LinkedBlockingQueue<Double> values;
	private double sum = 0.0;

	public RunningMean(int runLength)
	{
		values = new LinkedBlockingQueue<Double>(runLength);
	}

	public void addValue(double newValue)
	{
		if (values.remainingCapacity() == 0)
		{
			// remove an old value
			double oldValue = values.remove();
			values.offer(newValue);
			sum += newValue - oldValue;
		}
		else
		{
			values.offer(newValue);
			sum = 0.0;
			for (double value : values)
			{
				sum += value;
			}
		}
	}

	public double getMean()
	{
		return sum / values.size();
	}
}

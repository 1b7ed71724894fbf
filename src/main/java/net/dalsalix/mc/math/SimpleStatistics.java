/*
 * Accumulates the count, sum, sum of squares, minimum and maximum of long values in one pass. add
 * keeps no list of values, and the getters work out mean, variance and standard deviation from
 * these running totals.
 */
package net.dalsalix.mc.math;

public class SimpleStatistics
{
	private long n; // number of items
	private long sum;
	private long sum2;
	
	/**
	 * Both stay 0 until the first add, so getMin and getMax return 0 when n is 0.
	 */
	private long min = 0; 
	private long max = 0; 
	
	public void add(long value)
	{
		n++;
		sum += value;
		sum2 += (value*value);
		
		// the first value initializes min and max
		if (n <= 1)
		{
			max = value;
			min = value;
		}
		else
		{
			if (value < min)
			{
				min = value;
			}
			if (value > max)
			{
				max = value;
			}
		}
		
	}
	
	
	public double getMean()
	{
		if (n == 0)
		{
			return Double.NaN;
		}
		
		return ((double) sum)/n;
	}
	
	
	public long getSum()
	{
		return sum;
	}
	
	
	public long getN()
	{
		return n;
	}
	
	
	public double getVariance()
	{
		double m = getMean();
		if (Double.isNaN(m) || n <= 1)
		{
			return Double.NaN;
		}
		
		// Sample variance, expanded from the sum of (x - m)^2 divided by n-1. For the values 2 and
		// 4: n=2, sum=6, sum2=20 and m=3, giving (20 - 36 + 18) / 1 = 2.
		return (sum2 - 2*m*sum + n*m*m) / (n-1);
	}
	
	public double getStdDev()
	{
		return Math.sqrt(getVariance()); 
	}
	
	
	public long getMin()
	{
		return min;
	}
	
	public long getMax()
	{
		return max;
	}
	
	
	@Override
	public String toString()
	{
		return "n=" + n + ", mean=" + getMean() + ", min=" + getMin() + ", max=" + getMax() + ", stdev=" + getStdDev();
	}
	
	

}

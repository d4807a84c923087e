package com.ibm.contest.shared;

/**
 * A class for aggregating statistics
 *
 */
public class Statistics {

    public static class OverflowException extends Exception {

        private static final long serialVersionUID = 1L;

        OverflowException(String msg) {
            super(msg);
        }
    }

    /**
     * min and max start at opposite extremes so the first number replaces both. While count is 0
     * they still hold these values, which is why getMax checks count first.
     */
    private int count = 0;
    /** If this field overflows, then count also overflows. */
    private long sum = 0;
    /** Checked for overflow when numbers are added. */
    private long squaresSum = 0;
    private int min = Integer.MAX_VALUE;
    private int max = Integer.MIN_VALUE;

    /**
     * add a new number to the current statistics.
     * @exception OverflowException
     *     if counter higher than <code>Integer.MAX_VALUE</code> is asked.
     *     Other internal counters also checked, as mentioned in their
     *     documentation above.
     */
    public void newNumber(int num)
        throws OverflowException {
        if (count == Integer.MAX_VALUE)
            throw new OverflowException("count overflow");
        // Widened to long before multiplying: 46341 * 46341 overflows int but not long.
        long square = ((long)num) * num;
        {   // checking for overflow of squares sum
            long tmpSquaresSum = squaresSum + square;
            // Both terms are nonnegative, so a wrap shows up as a negative total. The sum is
            // stored only after the check, so the state is unchanged when this throws.
            if (tmpSquaresSum < 0)
                throw new OverflowException("sum of sqaures overflow");
            squaresSum = tmpSquaresSum;
        }
        sum += num;
        ++count;
        if (num > max)
            max = num;
        if (num < min)
            min = num;
    }

    /** add another sample to the current statistics */
    public void add(Statistics otherSample)
        throws OverflowException {
        // Unlike newNumber, the sum of squares is stored before the check, so when this throws,
        // the object keeps the updated value.
        squaresSum += otherSample.squaresSum;
        if (squaresSum < 0)
            throw new OverflowException("sum of squares overflow");
        sum += otherSample.sum;
        count += otherSample.count;
        // Merging an empty sample leaves min and max unchanged, since its starting extremes never
        // beat ours.
        if (otherSample.min < min)
            min = otherSample.min;
        if (otherSample.max > max)
            max = otherSample.max;
    }

    public int getCount() {
        return count;
    }

    public int getMax() {
        verifyCount(1);
        return max;
    }

    public float getAverage() {
        verifyCount(1);
        return ((float)sum) / count;
    }

    public float getTrimmedAverage() {
        verifyCount(3);
        // Drops one smallest and one largest value: 1, 2, 3, 10 gives (16 - 1 - 10) / 2 = 2.5.
        return ((float)(sum - min - max)) / (count - 2);
    }

    public float getStandardDeviation() {
        verifyCount(2);
        // Sample variance from running sums: (sum of x² - (sum of x)² / n) / (n - 1). For 2 and 4:
        // (20 - 36 / 2) / 1 = 2, so the deviation is about 1.414.
        float numerator = (((float)squaresSum) -
                           ((float)sum)*sum/count);
        if (numerator < 0) {
            if (numerator < -0.00001F * squaresSum) {
                // this should not be, ideally, but sometimes there are
                // rounding errors and we get a mostly-0 value that is
                // slightly smaller than 0
                throw new RuntimeException("error: numerator is " +
                                           numerator);
            }
            return 0;
        }
        return (float)Math.sqrt(numerator / (count - 1));
    }

    private void verifyCount(int minCount) {
        if (count < minCount)
            throw new RuntimeException("not enough numbers given yet");
    }
}

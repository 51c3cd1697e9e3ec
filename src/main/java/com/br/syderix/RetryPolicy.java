/*
 * Counts down a retry budget (three by default): increase spends one and returns false once none
 * are left, reset restores the start, and getDuration grows by 600 per retry used, e.g. 1200 after
 * two.
 */
package com.br.syderix;

public class RetryPolicy {

    private static final int COUNT = 3;
    private int mCnt; // count of retry times
    private final int mStart; // count to start from and to reset to

    RetryPolicy(int cnt) {
        mCnt = cnt;
        mStart = cnt;
    }

    public RetryPolicy() {
        this(COUNT);
    }

    public boolean increase() {
        boolean flag = false;

        if(mCnt <= 0)
            flag = false;
        else {
            mCnt--;
            flag = true;
        }

        return flag;
    }

    public void reset() {
        mCnt = mStart;
    }

    public int getDuration() {
        return (mStart - mCnt) * 600;
    }
}

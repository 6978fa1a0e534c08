/*
 * Counts a trial in days of use rather than calendar days, across several test periods at once.
 * Each expiry check compares the app's last edit time with the one stored in settings. When it has
 * moved by at least one day length, one used day is charged to each period still running. Per
 * period, a start time and an encoded used-day count live in settings under the period's key. The
 * period with the most days left sets the remaining time and the heading and info that the
 * inherited handlers report through the overridden getters.
 */
package com.obrivik.validation;

import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.settings.Settings;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

class CheckTestModeSingleDaysJob extends CheckTestModeJob
{
    private static final Logger sLogger = 
        Logger.getLogger(CheckTestModeSingleDaysJob.class);
    /**
     * Settings key for the edit time at which a used day was last charged; the stored value
     * changes only when a day is charged or on the first run.
     */
    private static final String kLastEditTimeKey = "dq.ledt";
    
    private final long fDurationOfDay;
    private final Settings fSettings;
    private final TestPeriodInfo[] fTestPeriodInfos;

    private String fTestModeHeading;
    private String fTestModeInfo;
    private boolean fTestModeIsMainTrial;

    CheckTestModeSingleDaysJob(ValidationJobThread validationJobThread,
            Settings settings, Date expireDate, TestPeriodInfo[] testPeriodInfos)
    {
        super(validationJobThread, expireDate);
        fSettings = settings;
        fTestPeriodInfos = testPeriodInfos;
        
        // A test-expiry switch shortens the day to 15 seconds; every day count and period length
        // below is measured in this unit.
        if (ObriVik.sTestExpire)
            fDurationOfDay = 1000L*15L;
        else
            fDurationOfDay = 1000L*60L*60L*24L;
    }

    @Override
    public synchronized long timeUntilExpired() throws TrustedTime.TrustedTimeException
    {
        long lastEditTime = fSettings.getLong(kLastEditTimeKey, -1L);
        long currentEditTime = ObriVik.getLastEditTime();
        boolean editTimeChanged = false;
        if (lastEditTime == -1)
        {
            editTimeChanged = true;
            lastEditTime = currentEditTime;
        }
        boolean incrementUsedDays = false;
        // The difference is taken in either direction, so an edit time that moves back by a full
        // day also charges a day.
        long delta = Math.abs(currentEditTime-lastEditTime);
        if (delta >= fDurationOfDay)
        {
            sLogger.info("Last edit time is more than a day ago ("+(delta/1000L)+" seconds) - "
                    +"incrementing used days by one.");
            incrementUsedDays = true;
        }
        if (editTimeChanged || incrementUsedDays)
            fSettings.putLong(kLastEditTimeKey, currentEditTime);
        
        Date date;
        try
        {
            date = fValidationJobThread.getTrustedTime();
        } 
        catch (Exception e)
        {
            // Any exception from the trusted-time lookup falls back to the local clock;
            // TrustedTimeException can still come from the older expiry check inside
            // getDaysRemaining.
            date = Calendar.getInstance().getTime();
        }

        long remainingDays = 0;
        String testPeriodDescription = "";
        fTestModeHeading = fTestPeriodInfos[0].testModeEndedHeading;
        fTestModeInfo = fTestPeriodInfos[0].testModeEndedInfo;
        fTestModeIsMainTrial = true;
        boolean setSpecialInfoShown = false;
        
        for (int i = 0; i < fTestPeriodInfos.length; i++)
        {
            final TestPeriodInfo info = fTestPeriodInfos[i];
            long days = 
                getDaysRemaining(info, incrementUsedDays, date.getTime());
            // While no period has shown days left, the ended texts follow the current period, so
            // if all are used up the last period's texts are kept, and the main-trial flag is true
            // only if that is the first period.
            if (remainingDays == 0)
            {
                fTestModeHeading = info.testModeEndedHeading;
                fTestModeInfo = info.testModeEndedInfo;
                fTestModeIsMainTrial = (i == 0);
            }
            // Only a strictly greater count wins, so on a tie the earlier period keeps its texts;
            // the special-info flag ends true only when the first period holds the most days.
            if (days > remainingDays)
            {
                remainingDays = days;
                testPeriodDescription = info.description;
                fTestModeHeading = info.testModeStartedHeading;
                fTestModeInfo = info.testModeStartedInfo;
                setSpecialInfoShown = (i == 0);
                sLogger.info("Test period extended by '"+testPeriodDescription+"'.");
            }
        }
        if (setSpecialInfoShown)
            OneTimeInfos.setEndOfTestModeSpecialPending(true);
        if (remainingDays > 0)
            return remainingDays * fDurationOfDay;
        else 
            return 0;
    }

    @Override
    protected String getTestModeHeading()
    {
        return fTestModeHeading;
    }

    @Override
    protected String getTestModeDescription()
    {
        return fTestModeInfo;
    }

    @Override
    protected boolean getTestModeWasMainTrial()
    {
        return fTestModeIsMainTrial;
    }
    
    /**
     * Returns the whole days left for one period and may write its start time and used-day count
     * to settings. A period ends when its numerOfDays used days are spent or when maxDuration days
     * have passed since it started, whichever comes first.
     */
    private long getDaysRemaining(TestPeriodInfo info, 
            boolean incrementUsedDays, long todayMillis) 
        throws TrustedTime.TrustedTimeException
    {
        String periodStartPrefKey = info.preferenceKey + ".ps";
        long periodStart = fSettings.getLong(periodStartPrefKey, -1L);
        if (periodStart == -1)
        {
            sLogger.info("test period has started for '"+info.preferenceKey+
                    "' (expires after "+info.maxDuration+" days)");
            periodStart = todayMillis;
            fSettings.putLong(periodStartPrefKey, periodStart);
        }
        else 
        {
            if (todayMillis - periodStart > info.maxDuration*fDurationOfDay)
            {
                sLogger.info("maximum test duration reached for '"+info.preferenceKey+
                        "' ("+info.maxDuration+" days)");
                return 0;
            }
        }
        long daysRemaining = info.numerOfDays;
        String usedDaysPrefKey = info.preferenceKey + ".du";
        long numberOfEncryptedUsedDays = fSettings.getLong(usedDaysPrefKey, 0L);
        long usedDays;
        // An encoded count is never 0, because zero used days encodes as 2, so 0 here means the
        // period has no stored count yet.
        if (numberOfEncryptedUsedDays == 0)
        {
            if (info == fTestPeriodInfos[0])
            {
                // initialize from old test preference
                long remainingTime = super.timeUntilExpired();
                // Rounds the old expire-date result to the nearest day: 2.6 days left gives 3 and
                // 2.4 gives 2. The days this leaves out of numerOfDays count as already used.
                daysRemaining = (remainingTime + fDurationOfDay/2) / fDurationOfDay;
                sLogger.info("Initializing remaining test days from old expire mode: "+daysRemaining);
            }

            incrementUsedDays = true;
            usedDays = info.numerOfDays - daysRemaining;
        }
        else 
        {
            usedDays = decryptUsedDays(numberOfEncryptedUsedDays);
            daysRemaining -= usedDays;
        }
        if (daysRemaining <= 0)
            return 0;
        
        if (incrementUsedDays)
        {
            daysRemaining--;
            usedDays++;
            sLogger.info("Incrementing test days for '"+info.preferenceKey+"': "+usedDays);
            fSettings.putLong(usedDaysPrefKey, encryptUsedDays(usedDays));
        }
        else 
        {
            sLogger.info("Used test days for '"+info.preferenceKey+"': "+usedDays);
        }
        // The cap truncates: with maxDuration 30 and 28.5 days since the start, 1.5 becomes 1, so
        // 1 is returned even if 5 used days remain.
        return Math.min(
                (info.maxDuration*fDurationOfDay - (todayMillis - periodStart)) / fDurationOfDay,
                daysRemaining);
    }

    /**
     * Stores n used days as the (n+3)-th Fibonacci number, with fib(1) = fib(2) = 1, so 0 gives 2,
     * 1 gives 3 and 2 gives 5.
     */
    private long encryptUsedDays(long usedDays)
    {
        if (usedDays < 0) usedDays = 0;
        return linearToFibonacci(usedDays+3);
    }

    /**
     * Reverses encryptUsedDays by finding the stored value's index in the sequence and subtracting
     * 3, so 5 gives 5 − 3 = 2.
     */
    private long decryptUsedDays(long usedDays)
    {
        return fibonacciToLinar(usedDays) - 3;
    }
    
    private long linearToFibonacci(long linearNumber)
    {
        // fib[1] = 1, fib[2] = 1
        if (linearNumber <= 2)
            return linearNumber > 0 ? 1 : 0;
        else
        {
            long fib1 = 0;
            long fib2 = 1;
            for (int i = 1; i < linearNumber; i++)
            {
                long next = fib1 + fib2;
                fib1 = fib2;
                fib2 = next;
            }
            return fib2;
        }
    }
    
    private long fibonacciToLinar(long fibonacciNumber)
    {
        long fib1 = 0;
        long fib2 = 1;
        for (int i = 2; true; i++)
        {
            long next = fib1 + fib2;
            if (next == fibonacciNumber)
                return i;
            else if (next > fibonacciNumber)
                return 0;
            fib1 = fib2;
            fib2 = next;
        }
    }
}

/*
 * Supplies a current time that does not rest on the local clock alone. A successful query of a TCP
 * time service records the network date and the local time it arrived. Later reads return that
 * date plus the local time elapsed since, and query again once the last success is older than the
 * caller's allowed interval. The three dates are restored from settings in the constructor and
 * written back after every query attempt.
 */
package com.obrivik.validation;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.util.InetUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.time.TimeTCPClient;
import org.apache.log4j.Logger;

public class TrustedTime {
    private static final Logger sLogger = 
        Logger.getLogger(TrustedTime.class);
    private final I18n fI18n;
    private final String[] fTimeServices;
    private final Settings fSettings;
    
    /**
     * Network date from the last successful query; it is used together with fLastSuccessDate, the
     * local time at which that date was received.
     */
    private Date fLastValidatedDate;
    
    /**
     * Local time at which the current run of failures began; cleared on success and set only when
     * null, so later failures do not move it.
     */
    private Date fLastFailDate;
    
    private Date fLastSuccessDate;

    private long fLastCheckTime = 0L;
    
    /** System property with the port of the time services (hosts: obrivik.time.hosts in ObriVik). */
    public static final String kTimePortProperty = "obrivik.time.port";

    private static final String kLastFailDate = "trtm.lfd";
    private static final String kLastSuccessDate = "trtm.lsd";
    private static final String kLastValidDate = "trtm.lvd";
    private static final long kInvalidSeconds = -1;
    
    public static class TrustedTimeException extends Exception
    {
        private static final long serialVersionUID = 3836744017843614895L;

        public TrustedTimeException(String message) 
        {
            super(message);
        }
    }
    
    public TrustedTime(I18n i18n, String[] servers, Settings settings)
    {
        fI18n = i18n;
        if ((servers == null) || (servers.length == 0) || (servers[0].length() == 0))
            throw new IllegalArgumentException("Invalid time services.");
        if (settings == null)
            throw new IllegalArgumentException("Null settings.");
        fTimeServices = servers;
        fSettings = settings;
        restoreSettings();
    }
    
    private void checkTimeServices()
    {
        sLogger.debug("checkTimeServices()");
        try
        {
            // Keeps attempts at least 10 seconds apart: a check 4 seconds after the previous one
            // sleeps 6,000 ms. An interrupt just ends the wait early. fLastCheckTime lives only in
            // memory, so the first attempt after construction never waits.
            if (fLastCheckTime > 0L)
            {
                try
                {
                    long sleepTime = 10*1000L - (System.currentTimeMillis() - fLastCheckTime);
                    if (sleepTime > 0)
                    {
                        sLogger.debug("  sleeping "+sleepTime);
                        Thread.sleep(sleepTime);
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
            fLastCheckTime = System.currentTimeMillis();
            // The fail date is set before any server answers, so if every server fails it stays
            // set while older success and validated dates are kept.
            if (fLastFailDate == null)
            {
                fLastFailDate = Calendar.getInstance().getTime();
                sLogger.debug("  init fail date: "+fLastFailDate);
            }
            // Servers are tried in order, and the first one that answers ends the loop;
            // unreachable ones are skipped after a 5 second probe.
            for (String server : fTimeServices)
            {
                try
                {
                    TimeTCPClient client = new TimeTCPClient();
                    try
                    {
                        int port = Integer.getInteger(kTimePortProperty, TimeTCPClient.DEFAULT_PORT);
                        if (!InetUtils.isReachable(server, port, 5000L))
                        {
                            sLogger.info("Time service '"+server+"' unreachable.");
                            continue;
                        }
                        client.setDefaultTimeout(5000);
                        client.setConnectTimeout(5000);
                        client.connect(server, port);
                        fLastValidatedDate = client.getDate();
                        fLastSuccessDate = Calendar.getInstance().getTime();
                        fLastFailDate = null;
                        sLogger.debug("  success date: "+fLastSuccessDate);
                        sLogger.debug("  validated date: "+fLastValidatedDate);
                    }
                    catch (Exception e)
                    {
                        sLogger.debug("  failed to retrieve validated date", e);
                        continue;
                    }
                    finally 
                    {
                        client.disconnect();
                    }
                    return;
                }
                catch (IOException e)
                {
                    // An IOException from disconnect lands here; the dates set above are kept, but
                    // the loop moves on to the next server instead of returning.
                    sLogger.debug("Connection error", e);
                }
            }
        }
        finally 
        {
            // Runs on every exit, including the early return, so the settings always hold the
            // latest three dates.
            storeSettings();
        }
    }

    /**
     * Synchronized, and the only caller of checkTimeServices, so its 10 second wait holds the lock
     * against other readers.
     */
    public synchronized Date getTime(long maxInterval) throws TrustedTimeException
    {
        Date now = Calendar.getInstance().getTime();
        if (fLastSuccessDate == null)
        {
            if (fLastFailDate == null)
            {
                sLogger.debug("Contacting time service, because never "
                        + "contacted it before.");
                checkTimeServices();
            }
            else 
            {
                long timeSinceLastFail = now.getTime() - fLastFailDate.getTime();
                // With no success date recorded, a failed attempt is retried only after
                // maxInterval or 12 hours, whichever is shorter.
                if (timeSinceLastFail > maxInterval || timeSinceLastFail > sMillisTwelveHours)
                {
                    sLogger.debug("Contacting time service, because last attempt failed"
                            + " and was more than half a day ago.");
                    checkTimeServices();
                }
            }
        }
        else if (now.getTime() - fLastSuccessDate.getTime() > maxInterval)
        {
            sLogger.debug("Contacting time service, because last successful check is older "
                    + "than required ("+(maxInterval/sMillisPerDay)+" days).");
            checkTimeServices();
        }
        // Once a success is known, the local clock is never returned. For example, a date
        // validated at 10:00 network time plus 2 hours of local time since the success gives
        // 12:00. If the check above failed again, the old success is still too old and this
        // throws.
        if (fLastValidatedDate != null && fLastSuccessDate != null)
        {
            long millisSinceLastSuccess = now.getTime() - fLastSuccessDate.getTime();
            if (millisSinceLastSuccess > maxInterval)
                throw new TrustedTimeException(fI18n.format(Messages.TRUSTED_TIME_NEEDS_INTERNET));
            long timeValue = fLastValidatedDate.getTime();
            // A local clock set back before the success time adds nothing, so the result never
            // falls below the validated date.
            if (millisSinceLastSuccess > 0)
                timeValue += millisSinceLastSuccess;
            return new Date(timeValue);
        }
        if (fLastFailDate != null)
        {
            sLogger.debug("Last fail date is valid.");
            long millisSinceLastFail = now.getTime() - fLastFailDate.getTime();
            long daysSinceLastFail = millisSinceLastFail / sMillisPerDay;
            // Reached without a recorded validated date and success date; the local clock is
            // accepted until maxInterval has passed since the run of failures began.
            if (millisSinceLastFail < maxInterval)
            {
                sLogger.warn("Returning system time "+daysSinceLastFail
                        + " days ("+millisSinceLastFail+" ms) after last"
                        + " contact with time service: "+now);
                return now;
            }
        }
        throw new TrustedTimeException(fI18n.format(Messages.TRUSTED_TIME_NEEDS_INTERNET));
    }
    
    private static long sMillisPerDay =
        1000L * 60L * 60L * 24L;
    private static long sMillisTwelveHours = 
        1000L * 60L * 60L * 12L;
    
    private void storeSettings()
    {
        storeDate(fSettings, kLastFailDate, fLastFailDate);
        storeDate(fSettings, kLastSuccessDate, fLastSuccessDate);
        storeDate(fSettings, kLastValidDate, fLastValidatedDate);
    }

    /**
     * A null date is written as -1, and restoreDate turns -1 back into null; other values are
     * Date.getTime() milliseconds.
     */
    private void storeDate(Settings settings, String preferenceKey, Date date)
    {
        if (date == null)
            settings.putLong(preferenceKey, kInvalidSeconds);
        else
            settings.putLong(preferenceKey, date.getTime());
    }
    
    private void restoreSettings()
    {
        fLastFailDate = restoreDate(fSettings, kLastFailDate);
        fLastSuccessDate = restoreDate(fSettings, kLastSuccessDate);
        fLastValidatedDate = restoreDate(fSettings, kLastValidDate);
    }
    
    private Date restoreDate(Settings settings, String preferenceKey)
    {
        long seconds = settings.getLong(preferenceKey, kInvalidSeconds);
        if (seconds == kInvalidSeconds)
            return null;
        else
            return new Date(seconds);
    }
}

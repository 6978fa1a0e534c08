/*
 * Overrides the expiry hooks of the expire-date job to report trial status to the validation
 * thread. Each handler builds a localized message with the app name filled in, and the day count
 * too while time is left. It then hands that message over with a heading, a description and a
 * main-trial flag read from three overridable getters, so a subclass can change those values
 * without touching the handlers.
 */
package com.obrivik.validation;

import java.util.Date;

class CheckTestModeJob extends CheckExpireDateJob
{

    CheckTestModeJob(ValidationJobThread validationJobThread, 
            Date expireDate)
    {
        super(validationJobThread, expireDate);
    }

    protected String getTestModeHeading()
    {
        return "";
    }

    protected String getTestModeDescription()
    {
        return fI18n.format(Messages.VALIDATION_TEST_PERIOD_REGULAR);
    }
    
    protected boolean getTestModeWasMainTrial()
    {
        return true;
    }

    protected void handleNotExpired(long daysRemaining)
    {
        ValidationJobThread.sLogger.debug("In test mode, " +daysRemaining+" days remaining.");
        notifyTestModeStatusChanged(true, 
                fI18n.format(Messages.VALIDATION_IN_TEST_MODE)
                    .replaceAll("%AppName%",
                            "ObriVik")
                    .replaceAll("%Days%", getDaysString(daysRemaining)));
    }

    protected void handleExpired()
    {
        notifyTestModeStatusChanged(false, 
                fI18n.format(Messages.VALIDATION_TEST_MODE_EXPIRED)
                    .replaceAll("%AppName%",
                            "ObriVik"));
    }

    /**
     * Losing trusted time is reported as test mode being off, and the same text is returned to the
     * caller.
     */
    protected String getTrustedTimeExceptionMessage(TrustedTime.TrustedTimeException e)
    {
        String resetMessage = fI18n.format(Messages.CHECK_TEST_RESTORE_INTERNET)
                .replaceAll("%AppName%", 
                        "ObriVik");
        notifyTestModeStatusChanged(false, resetMessage);
        return resetMessage;
    }

    /**
     * The three getters are called at report time, so whatever values a subclass holds when a
     * handler runs are the ones sent.
     */
    private void notifyTestModeStatusChanged(boolean enabled, String message)
    {
        fValidationJobThread.notifyTestModeStatusChanged(enabled, message, 
                getTestModeHeading(), getTestModeDescription(), 
                getTestModeWasMainTrial());
    }
}

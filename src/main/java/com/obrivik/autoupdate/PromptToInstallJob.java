/*
 * Asks the user whether to install an update now or later. perform builds a localized message,
 * fills in its placeholders and passes promptUser a two-button prompt. The buttons map in order to
 * an InstallUpdateJob carrying the stored command and a WaitOnceJob that wraps this same job.
 */
package com.obrivik.autoupdate;

import com.obrivik.jobthread.Job;
import com.obrivik.jobthread.JobThread;
import com.obrivik.jobthread.MessageUserPrompt;
import com.obrivik.jobthread.WaitOnceJob;
import com.obrivik.ui.swt.ObriVik;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

class PromptToInstallJob extends Job {

  private final String fUpdateCommand;

  PromptToInstallJob(JobThread jobThread, String updateCommand) {
    super(jobThread, 1000);
    fUpdateCommand = updateCommand;
  }

  /**
   * @see com.obrivik.jobthread.Job#perform()
   */
  @Override
  public void perform() throws UpdateException {
    String message = fI18n.format(Messages.PROMPT_INSTALL_MESSAGE);
    message = message.replaceAll("%AppName%", "ObriVik");
    // replaceAll reads its second argument as a regex replacement, so a translated Install label
    // containing $ or a backslash is treated as a group reference or escape, not literal text.
    message = message.replaceAll("%Install%", fI18n.format(Messages.PROMPT_INSTALL_INSTALL));

    // Labels and follow-up jobs pair by position: Install selects the InstallUpdateJob, and Later
    // selects the WaitOnceJob.
    promptUser(new MessageUserPrompt(getJobThread(), null, false, fI18n.format(Messages.PROMPT_INSTALL_TITLE),
            message, new String[] { fI18n.format(Messages.PROMPT_INSTALL_INSTALL),
            fI18n.format(Messages.PROMPT_INSTALL_LATER) },
            new InstallUpdateJob(getJobThread(), fUpdateCommand), new WaitOnceJob(getJobThread(), this)) {

      /**
       * @see com.obrivik.jobthread.MessageUserPrompt#modifyShellStyle(int) Make shell
       *      closable and give it a title bar.
       */
      @Override
      protected int modifyShellStyle(int style) {
        return super.modifyShellStyle(style) | SWT.CLOSE | SWT.TITLE;
      }

      /**
       * @see com.obrivik.jobthread.MessageUserPrompt#configureShell(org.eclipse.swt.widgets.Shell)
       */
      @Override
      protected void configureShell(Shell newShell) {
        // The base setup runs first, so the app icons are added to a shell that is already
        // configured.
        super.configureShell(newShell);
        ObriVik.addAppShellIcons(newShell);
      }
    });
  }
}

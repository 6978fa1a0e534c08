package com.obrivik.text.languagetool;

import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextObjectList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.languagetool.JLanguageTool;
import org.languagetool.rules.RuleMatch;

/**
 * Meant to run in its own thread. No methods locks/synchronizes unless needed. 
 */
public class LanguageToolChecker extends Thread {

    private static final Logger sLogger = Logger.getLogger(LanguageToolChecker.class);
    
    private final LanguageToolFactory fLanguageToolFactory;
    private final HashMap<String,JLanguageTool> fLanguageTools;
    /**
     * Finished results keyed by paragraph. They stay until disposeResults removes them or cleanup
     * drops them after 10 minutes without a request.
     */
    private final HashMap<Paragraph, CheckResult> fCheckResults;
    // queue is not meant for concurrent access, always use natural locking by synchronized
    // HashSet change also protected by synchronzied methods
    private final List<CheckResult> fTextToCheckQueue;
    /**
     * Mirrors the queue for fast lookup. Since CheckResult equality is paragraph identity, at most
     * one pending entry per paragraph exists.
     */
    private final HashSet<CheckResult> fTextToCheckSet;
    /**
     * At most this many queued checks are taken per loop turn. A full batch skips the 250 ms
     * sleep.
     */
    private int fMaxBatchChecksCount;
    // long writes are only atomic for volatile variables, so better synchronize for change
    private long fLastCheckRequestTime;
    private long fLastCleanupTime;
    private boolean fQuit = false;
    private boolean fLoggedCheckTextError = false;


    public interface ResultListener {
        /**
         * Called from the checker thread when there is a new check result available.
         * Likely to post to EDT another task (runnable) such that the caller can return and there is no deadlock. 
         * @param result
         * @return true if cache shall keep the result as persistant, false in case result turns out to be not needed anymore
         */
        boolean resultAvailable(CheckResult result);
    }

    /**
     * One check request and, once checked, its matches. equals and hashCode look only at the
     * paragraph object by identity, so two requests for the same paragraph with different text are
     * equal.
     */
    public static class CheckResult {
        final String fLanguage;
        final Paragraph fParagraph;
        final String fText;
        final TextObjectList fTextObjects;
        final ResultListener fListener;
        List<RuleMatch> fMatches;
        long fTimestamp;   // System.currentTimeMillis()

        private CheckResult(String language, Paragraph paragraph, String text, TextObjectList textObjects, ResultListener listener) {
            fLanguage = language;
            fParagraph = paragraph;
            fText = text;
            fTextObjects = textObjects;
            fListener = listener;
        }


        @Override
        public final int hashCode() {
            // Identity hash to agree with the == test in equals.
            return System.identityHashCode(fParagraph);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CheckResult other = (CheckResult)o;
            return (fParagraph == other.fParagraph);
        }

        public final Paragraph getParagraph() {
            return fParagraph;
        }

        public final String getText() {
            return fText;
        }

        private void check(JLanguageTool tool) throws IOException {
            setMatches(checkText(tool, fText, fTextObjects));
        }

        private void setMatches(List<RuleMatch> matches) {
            fMatches = matches;
        }

        /**
         * Results: null if results are not available yet.
         */
        public final List<RuleMatch> getMatches() {
            return fMatches;
        }

        private void updateTimeStamp() {
            fTimestamp = System.currentTimeMillis();
        }

        private long getTimeStamp() {
            return fTimestamp;
        }
    }


    public LanguageToolChecker(LanguageToolFactory languageToolFactory) {
        fLanguageToolFactory = languageToolFactory;

        fLanguageTools = new HashMap<>();
        fCheckResults = new HashMap<>();
        fTextToCheckQueue = new ArrayList<>();
        fTextToCheckSet = new HashSet<>();

        fMaxBatchChecksCount = 20;

        setName("language checker");
        try {
          // NORM_PRIORITY - 2 is 5 - 2 = 3, so checking yields to threads at normal priority.
          setPriority(Thread.NORM_PRIORITY - 2);
        }
        catch (Exception e) {
            // not all platforms support thread priorities
            sLogger.warn("Cannot lower thread priority on this platform.");
        }
        // The thread starts inside the constructor, so every field above must be set before this
        // line.
        start();
    }


    public final LanguageToolFactory getLanguageToolFactory() {
        return fLanguageToolFactory;
    }

    public final boolean isLanguageAvailable(String language) {
        return fLanguageToolFactory.isLanguageAvailable(language);
    }

    /**
     * 
     * @param language locale
     * @return LanguageTool for language or null if dictionaries not found
     */
    public final synchronized JLanguageTool getLanguageToolForLanguage(String language) {
        JLanguageTool result = fLanguageTools.get(language);
        if (result != null) {
            return result;
        }

        // A null result is not cached, so the next call tries to create the tool again.
        result = fLanguageToolFactory.createLanguageTool(language, sIgnoreWords);
        if (result != null) {
            fLanguageTools.put(language, result);
        }
        return result;
    }

    /**
     * If cached result is available and text is unchanged, this result is returned by the method. 
     * Otherwise the check is scheduled asynchronously and the listener is called as soon as the result is available.
     * @param language
     * @param paragraph
     * @param text
     * @param objects
     * @param listener         
     * @return CheckResult or null, if there is no previous result (and the check schould have been scheduled)
     */
    public final synchronized CheckResult checkText(String language, Paragraph paragraph, String text, TextObjectList objects, ResultListener listener) {
        // For a disabled language nothing is scheduled, and null is returned even if a cached
        // result exists.
        if (fLanguageToolFactory.isLanguageDisabled(language)) {
            return null;
        }
        
        CheckResult result = fCheckResults.get(paragraph);
        boolean needRecheck = (result == null);
        
        if (result != null) {
            // With changed text the old result is still returned. The new result arrives later
            // through the listener.
            if (!text.equals(result.fText)) {
                // paragraph was modified, text has changed
                needRecheck = true;
            }
            else {
                // text hasn't changed, keep on caching result
                result.updateTimeStamp();
            }
        }
        
        if (needRecheck) {
            // Without a listener the call only reads the cache and schedules nothing.
            if (listener != null) {
                scheduleCheck(language, paragraph, text, objects, listener);
            }
        }
        
        // may result in very rare race-condition, timestamp is not precise, fine with us
        fLastCheckRequestTime = System.currentTimeMillis();
        return result;
    }
    
    public final synchronized void disposeResults(ResultListener listener) {
        // Iterates over a copy so entries can be removed from the map during the loop.
        Set<Map.Entry<Paragraph, CheckResult>> entrySet = new HashSet<>(fCheckResults.entrySet());
        for (Map.Entry<Paragraph, CheckResult> entry : entrySet) {
            if (entry.getValue().fListener == listener) {
                fCheckResults.remove(entry.getKey());
            }
        }

        // Walks backwards so removing index i does not shift entries not yet visited.
        for (int i = fTextToCheckQueue.size() - 1; i >= 0; i--) {
            CheckResult existingEntry = fTextToCheckQueue.get(i);
            if (existingEntry.fListener == listener) {
                fTextToCheckQueue.remove(i);
                fTextToCheckSet.remove(existingEntry);
            }
        }
    }

    /**
     * Caller must hold the lock. A newer request for a paragraph replaces its queued one and moves
     * it to the end of the queue.
     */
    private void scheduleCheck(String language, Paragraph paragraph, String text, TextObjectList objects, ResultListener listener) {
        CheckResult entry = new CheckResult(language, paragraph, text, objects, listener);

        CheckResult existingEntry;
        if (fTextToCheckSet.remove(entry)) {
            int queueSize = fTextToCheckQueue.size();
            // find existing entry
            for (int i = 0; i < queueSize; i++) {
                existingEntry = fTextToCheckQueue.get(i);
                if (existingEntry.equals(entry)) {
                    fTextToCheckQueue.remove(i);
                    break;
                }
            }
        }

        fTextToCheckSet.add(entry);
        fTextToCheckQueue.add(entry);
    }

    /**
     * Takes the oldest entries first, for example 20 of 45 queued, leaving 25. Returns null rather
     * than an empty list when the queue is empty.
     */
    private synchronized List<CheckResult> getScheduledCheckResults() {
        int batchSize = Math.min(fMaxBatchChecksCount, fTextToCheckQueue.size());
        List<CheckResult> scheduledCheckResults = null;
        if (batchSize > 0) {
            scheduledCheckResults = new ArrayList<>();
            for (int n = 0; n < batchSize; n++) {
                // remove from queue 
                scheduledCheckResults.add(fTextToCheckQueue.remove(0));
            }
            // also remove from set
            fTextToCheckSet.removeAll(scheduledCheckResults);
        }
        return scheduledCheckResults;
    }

    private synchronized int getCachedResultsCount() {
        return fCheckResults.size();
    }

    private synchronized void addCheckResult(CheckResult result) {
        // The listener runs while the checker lock is held, so it must not wait on work that needs
        // this lock. The result is cached only if the listener returns true.
        if (result.fListener.resultAvailable(result)) {
            fCheckResults.put(result.fParagraph, result);
        }
    }

    /**
     * Runs only when the queue is empty, and at most once every 5 minutes. Age is measured against
     * the last request, not the current time, so results do not expire while no requests come in.
     */
    private synchronized void cleanupOldCheckResults() {
        long currentTime = System.currentTimeMillis();
        // when idleing clear out results of more the twice the time between two cleanup runs
        // check only every 5 minutes (300 * 1000 ms)
        if (currentTime - fLastCleanupTime < 300000) {
            return;
        }
        
        fLastCleanupTime = currentTime;

        Set<Map.Entry<Paragraph, CheckResult>> entrySet = new HashSet<>(fCheckResults.entrySet());
        for (Map.Entry<Paragraph, CheckResult> entry : entrySet) {
            // Example: last request at 1,000,000 ms and result stamped at 390,000 gives 610,000 >
            // 600,000, so the result is removed.
            if ((fLastCheckRequestTime - entry.getValue().getTimeStamp()) > 600000L) {
                // delete all check results older than 10 minutes relative to the last request
                fCheckResults.remove(entry.getKey());
            }
        }
    }

    private synchronized boolean shouldQuit() {
        return fQuit;
    }

    public final synchronized void quit() {
        fQuit = true;
    }


    @Override
    public void run() {
        int printedCachedResultsCount = 0;
        // quit() takes effect at the next loop turn; a batch already taken is finished first.
        while (!shouldQuit()) {
            List<CheckResult> scheduledCheckResults = getScheduledCheckResults();
            // queue is now ours, we can do something very time consuming
            if (scheduledCheckResults == null) {
                cleanupOldCheckResults();
                
                if (sLogger.isTraceEnabled()) {
                    int cachedResultsCount = getCachedResultsCount();
                    if (cachedResultsCount != printedCachedResultsCount) {
                        sLogger.trace("results cached: " + cachedResultsCount);
                        printedCachedResultsCount = cachedResultsCount;
                    }
                }
            }
            else {
                for (CheckResult entry : scheduledCheckResults) {
                    try {
                        // The check runs outside the lock, so callers can keep queueing meanwhile.
                        // Entries without a tool are dropped and their listener is never called.
                        JLanguageTool languageTool = getLanguageToolForLanguage(entry.fLanguage);
                        if (languageTool != null) {
                            entry.check(languageTool);
                            entry.updateTimeStamp();
                            addCheckResult(entry);
                        }
                    }
                    catch (Throwable t) {
                        // Only the first failure in the thread's lifetime is logged; later entries
                        // in the batch still run.
                        if (!fLoggedCheckTextError) {
                            sLogger.error("Error checking text: ", t);
                            // prevent flooding the log with repeated errors
                            fLoggedCheckTextError = true;
                        }
                    }
                }
            }

            // A full batch means more may be waiting, so the loop continues without sleeping.
            if (scheduledCheckResults == null || scheduledCheckResults.size() < fMaxBatchChecksCount) {
                try {
                    sleep(250);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }


    /**
     * Handed to every tool created here as words to ignore.
     */
    public static final List<String> sIgnoreWords = Arrays.asList("CONT", "CONTINUED", "FORTS", "INTER", "INTERRUPTING", "OFF", "OC", "CAMERA",
    "OS", "SCREEN", "VO", "VOICE", "OVER", "CUT", "TO", "FADE", "BLACK", "WHITE", "SLOW", "ObriVik");


    /**
     * Each text object takes one placeholder character in text and has its offset there. Example:
     * "ab#cd" with an object at 2 is checked as "abcd", and a match at 2..4 ("cd") becomes 3..5.
     */
    public static List<RuleMatch> checkText(JLanguageTool tool, String text, TextObjectList objects) throws IOException {
        // remove the placeholder characters of text objects before checking
        if (objects.countObjects() > 0) {
            StringBuilder sbuf = new StringBuilder(text);
            // Deleting from the highest index first keeps lower offsets valid, given ascending
            // object offsets.
            for (int i = objects.countObjects() - 1; i >= 0; i--) {
                int offset = objects.offsetAt(i);
                sbuf.delete(offset, offset + 1);
            }
            text = sbuf.toString();
        }
        // run the test
        List<RuleMatch> matches = tool.check(text);
        // shift match offsets back to positions in the original text
        if (objects.countObjects() > 0 && !matches.isEmpty()) {
            for (int i = 0; i < objects.countObjects(); i++) {
                int objOffs = objects.offsetAt(i);

                // Matches are scanned from the end. The scan stops at the first match that ends at
                // or before the object, which relies on matches being sorted by position.
                for (int k = matches.size() - 1; k >= 0; k--) {
                    RuleMatch ruleMatch = matches.get(k);
                    if (objOffs >= ruleMatch.getToPos()) {
                        break;
                    }

                    int idx = k;
                    int fromOffset = ruleMatch.getFromPos();
                    int toOffset = ruleMatch.getToPos();
                    if (objOffs <= fromOffset) {
                        fromOffset++;
                    }
                    if (objOffs < toOffset) {
                        toOffset++;
                    }
                    // Only the rule, positions, messages and suggested replacements are carried
                    // over to the shifted match.
                    RuleMatch shiftedMatch = new RuleMatch(ruleMatch.getRule(), ruleMatch.getSentence(), fromOffset, toOffset, ruleMatch.getMessage(), ruleMatch.getShortMessage());
                    shiftedMatch.setSuggestedReplacements(ruleMatch.getSuggestedReplacements());
                    matches.remove(k);
                    // Put back at the same index so the list stays in order.
                    matches.add(idx, shiftedMatch);
                }
            }
        }

        return matches;
    }

}

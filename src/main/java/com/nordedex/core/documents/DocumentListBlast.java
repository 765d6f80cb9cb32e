/*
 * Scores each sequence document in a list against a query sequence on a low-priority background
 * thread, and writes an E-value property onto the documents that hit. start() records the query,
 * target and progress reporter under a shared lock and spawns at most one waiting thread. run()
 * waits until no earlier search holds the searching flag, copies those fields, takes a snapshot of
 * the list and then works outside the lock. A newer start() sets pending, which makes
 * isCancelled() true for the running search so it stops early, and finishSearch() releases the
 * flag for the next thread.
 */
package com.nordedex.core.documents;

import com.nordedex.blast.BlastSettings;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.BlastSearchTask;
import com.nordedex.core.task.ProgressReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

public class DocumentListBlast implements BlastSearchTask, Runnable {
    private SearchQuery.SimilarityQuery query;
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * True from start() until the spawned thread takes the lock in run(); while it is true,
     * isCancelled() reports true so a search already running gives way.
     */
    private boolean pending = false;
    private boolean cancelled = false;
    /**
     * Held by the thread doing the work from the copy in run() until finishSearch(); a second
     * thread waits on condition until it clears, so only one search runs at a time.
     */
    private boolean searching = false;
    private ProgressReporter progress;
    private AnnotatedDocumentList target;
    private String propertyName;

    /**
     * Starts a search on a background thread, cancelling any search already in progress.
     */
    public void start(SearchQuery.SimilarityQuery query, AnnotatedDocumentList target, String propertyName,
                      ProgressReporter progress) {
        Logs.fine("new query " + query.getValues()[0]);
        lock.lock();
        try {
            // Cancelling first stops the previous reporter and flags the old search; the lock is
            // reentrant, so cancel() can take it again while start() holds it.
            cancel();

            this.target = target;
            this.propertyName = propertyName;
            this.progress = progress;
            this.query = query;

            // A thread already waiting to run will pick up the fields just set, so no second
            // thread is created.
            if (!pending) {
                pending = true;
                final Thread searchThread = new Thread(this, "Run DocumentListBlast");
                // Below-normal priority keeps scoring from competing with other work; run() raises
                // it back to normal once the hits are sorted.
                searchThread.setPriority(Thread.NORM_PRIORITY - 3);
                searchThread.start();
                Logs.fine("created a new thread");
            } else {
                Logs.fine("there is already awaiting thread");
            }
            // Cleared right after cancel() set it, so only pending stops the search in progress;
            // signalAll wakes any thread waiting in run().
            cancelled = false;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void cancel() {
        lock.lock();
        try {
            // Dropping the reporter after cancelling it means a repeated cancel() does not touch
            // it again, and the next start() supplies a fresh one.
            if (progress != null)
                progress.cancel();

            progress = null;
            cancelled = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean isCancelled() {
        final boolean result;
        lock.lock();
        try {
            // pending counts as cancelled, so a running search stops as soon as a newer query is
            // queued.
            result = cancelled || pending;
        } finally {
            lock.unlock();
        }
        if (result)
            Logs.fine("getCancel = true");

        return result;
    }

    public void run() {
        Logs.fine("DocumentListBlast.run");
        ProgressReporter localProgress = null;
        AnnotatedDocumentList localTarget = null;
        String localPropertyName = null;
        List<AnnotatedPluginDocument> documents = null;
        Scores scores = null;
        SearchQuery.SimilarityQuery localQuery = null;
        // This local Boolean shadows the field of the same name.
        Boolean cancelled;
         lock.lock();
         try {
            Logs.fine("obtained run lock");
             // prevent multiple threads from concurrently searching
             while (searching) {
                 Logs.fine("already searching, so waiting");
                 try {
                     condition.await();
                 } catch (InterruptedException ignored) {
                 }
             }
             Logs.fine("not currently searching");

             // pending is cleared before isCancelled() is read, so this thread's own pending flag
             // does not cancel it.
             pending = false;
             cancelled = isCancelled();
             if (!cancelled) {
                 searching = true;
                 // Fields are copied to locals under the lock because start() may replace them
                 // while the search runs unlocked.
                 localQuery = query;
                 localProgress = progress;
                 localProgress.setMessage("Calculating similarity...");
                 localTarget = target;
                 localPropertyName = propertyName;
                 // The search below iterates this returned list, and hit indexes refer to
                 // positions in it.
                 documents = AnnotatedDocumentList.AnnotatedDocumentListUtilities.snapshot(localTarget);
             }
         } finally {
             // Signalling lets other threads blocked in run() recheck the searching flag.
             condition.signalAll();
             lock.unlock();
         }
         if (cancelled != null && cancelled)
             return;

         Logs.fine("doing search work now");
        // Only the first query value is used, as a residue string.
        String seq = (String) localQuery.getValues()[0];
        boolean nucl = (localQuery.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE);

        BlastSettings blastSettings;
        float bitscoreThreshold;
        // len is at least 1, so an empty query still gets word size 1 rather than 0.
        int len = Math.max(seq.length(), 1);
        if (nucl) {
            int wordSize = Math.min(len, 11);
            blastSettings = BlastSettings.forNucleotide(wordSize);
            int match = 5;
            int mismatch = -4;

            scores = new NucleotideScores(match, mismatch);

            if (wordSize >= 3) {
                // From word size 3 up the threshold is 5*(w-1)+4, e.g. 54 for the maximum word
                // size 11; shorter words use 5*w, e.g. 10 for w=2.
                bitscoreThreshold = match * (wordSize - 1) - mismatch;
            } else
                bitscoreThreshold = match * wordSize;
        } else {
            int wordSize = Math.min(len, 3);
            blastSettings = BlastSettings.forProtein(wordSize);
            String matrix = "Blosum62";
            scores = ScoresFactory.generateScores(matrix);

            // wordSize is 1 to 3 here, so one of the fixed values 3, 6 or 15 below replaces this
            // product.
            bitscoreThreshold = (5 * wordSize);
            if (wordSize == 1)
                bitscoreThreshold = 3;
            if (wordSize == 2)
                bitscoreThreshold = 6;
            if (wordSize == 3)
                bitscoreThreshold = 15;
        }

        try {
            GeneiousBlast blast = new GeneiousBlast(blastSettings, scores, seq, bitscoreThreshold);

            int count = 0;

            final long before = System.currentTimeMillis();
            int documentCount = documents.size();
            List<GeneiousBlast.Hit> scoredSequences = new ArrayList<GeneiousBlast.Hit>();
            int searchedDocumentCount = documents.size();
            // Count the documents whose alphabet matches the query
            for (int i = 0; i < searchedDocumentCount && !isCancelled(); i++) {
                AnnotatedPluginDocument annotatedDocument = AliasDocument.followAlias(documents.get(i));
                Class documentClass = annotatedDocument.getDocumentClass();
                boolean mightMatch = (nucl && NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) ||
                        (!nucl && AminoAcidSequenceDocument.class.isAssignableFrom(documentClass));
                if (mightMatch) {
                    ++count;
                }
            }

            int totalDBLength = 0;

            List<String> failedToLoadDocuments = new ArrayList<String>();
            // Run search
            for (int i = 0; i < searchedDocumentCount && !isCancelled(); i++) {
                localProgress.setMessage("Calculating similarity" +
                        " (" + String.format("%1.0f", i * 100f / searchedDocumentCount) + "% complete)");
                AnnotatedPluginDocument annotatedDocument = AliasDocument.followAlias(documents.get(i));
                String sequenceString = null;
                Class documentClass = annotatedDocument.getDocumentClass();
                boolean mightMatch = (nucl && NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) ||
                        (!nucl && AminoAcidSequenceDocument.class.isAssignableFrom(documentClass));
                if (mightMatch) {
                    // The cached first residues are used only when their length equals the stored
                    // sequence length, meaning they hold the whole sequence; otherwise the full
                    // document is loaded.
                    String firstChars = ((AnnotatedDocumentImplementation)annotatedDocument)
                            .getStringFieldValue(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode());
                    Object length = annotatedDocument.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                    if (firstChars == null || length == null || ((Integer) length).intValue() != firstChars.length()) {
                        SequenceDocument document = (SequenceDocument)annotatedDocument.getDocumentOrNull();
                        // Documents that fail to load are collected for a single message after the
                        // loop and skipped without adding to the database length.
                        if(document == null) {
                            failedToLoadDocuments.add(annotatedDocument.getName());
                            continue;
                        }
                        sequenceString = document.getSequenceString();
                    } else {
                        sequenceString = firstChars;
                    }
                    // The summed length of all searched sequences is the database size used in
                    // every E-value.
                    totalDBLength += sequenceString.length();
                }
                if (sequenceString != null && sequenceString.length() > 0) {
                    GeneiousBlast.Hit hitWrapper = blast.search(sequenceString);
                    if (hitWrapper != null) {
                        scoredSequences.add(hitWrapper);
                        // The hit records its position in documents so its E-value reaches the
                        // right document after sorting.
                        hitWrapper.index = i;
                    }
                }
            }
            if(!failedToLoadDocuments.isEmpty()) {
                Dialogs.showMessageDialog("Some documents could not be loaded and will be excluded from search results:\n" +
                        StringUtilities.join(", ", failedToLoadDocuments));
            }
            Logs.fine("took " + (System.currentTimeMillis() - before) + " to score " + count + " sequences");

            // Sorting uses Hit's own ordering, so properties are written in that order.
            Collections.sort(scoredSequences);
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            if (!isCancelled()) {
                // Every document's property is cleared first, so documents that miss this query
                // keep no value from an earlier search.
                for (int i = 0; i < documentCount && !isCancelled(); i++) {
                    localTarget.setProperty(documents.get(i), localPropertyName, (EValue)null);
                }

                float maxScore = 1;
                for (GeneiousBlast.Hit hit : scoredSequences)
                    maxScore = Math.max(maxScore, hit.score);

                for (GeneiousBlast.Hit hit : scoredSequences) {
                    if (isCancelled()) {
                        break;
                    }
                    AnnotatedPluginDocument annotatedDocument = documents.get(hit.index);
                    // Uses the raw query length, not len, together with the total length of the
                    // searched sequences.
                    double eval = eValue(hit.score, seq.length(), totalDBLength);

                    localTarget.setProperty(annotatedDocument, localPropertyName, new EValue(eval, 2));
                }

                localProgress.done("");
            }

            Logs.fine("finished searching");
            // Runs after both completion and cancellation, so a waiting thread can proceed.
            finishSearch();
        } catch (DocumentOperationException e) {
            // On a search failure the reporter is closed and the flag released before the message
            // is shown.
            localProgress.done("");
            finishSearch();
            Dialogs.showMessageDialog(e.getMessage());
        }

    }

    private void finishSearch() {
        lock.lock();
        try {
            searching = false;
            condition.signalAll();
            Logs.fine("finally finished searching");
        } finally {
            lock.unlock();
        }
    }

    /**
     * E = m * n * e^(-score); e.g. query length 20, database length 1000 and score 10 give 20000 *
     * e^-10 ≈ 0.91.
     */
    private double eValue(double bitscore, int querylen, int subjectlen) {
        return 1.0 * querylen * subjectlen * Math.exp(-1.0 * bitscore);
    }
}

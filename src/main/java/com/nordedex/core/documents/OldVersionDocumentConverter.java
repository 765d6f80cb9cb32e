/*
 * Converts plugin documents into copies that can be written in the Geneious 6.0 format.
 * resolveVersionForClass says which version a document class can be written as, and
 * createOldVersionCopy builds the copy. Single sequences are copied directly. Sequence lists and
 * alignments are rebuilt sequence by sequence through convertSequence, either in memory or through
 * a SequenceListOnDisk builder when the original keeps its sequences on disk. Each rebuilt list or
 * alignment must report 6.0 as its oldest serializable version, or an IllegalStateException is
 * thrown.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocumentAccessor;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class OldVersionDocumentConverter {
    /**
     * Returns the given version unchanged when it is already 6.0, for
     * SequenceSearchFolderViewDocument classes and for unknown classes. Sequence, alignment and
     * sequence list classes get 6.0 whatever was passed, including null.
     */
    public static Geneious.MajorVersion resolveVersionForClass(Geneious.MajorVersion version, Class<? extends PluginDocument> documentClass) {
        boolean isVersion60 = version != null && version == Geneious.MajorVersion.Version6_0;

        // if it is a 6-0 something nothing has changed so we can assume it is the same version
        if(isVersion60) {
            return version;
        }

        // Checked before the sequence types, so this class keeps the given version even if it also
        // implements one of them.
        if(SequenceSearchFolderViewDocument.class.isAssignableFrom(documentClass)) {
            return version;
        }

        if(SequenceDocument.class.isAssignableFrom(documentClass)) {
            return Geneious.MajorVersion.Version6_0;
        }

        if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass) || SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return Geneious.MajorVersion.Version6_0;
        }

        // we have no idea what it is, so keep the given version
        return version;
    }

    /**
     * Dispatches on the runtime class in this order, so a class implementing several of these
     * types is handled as a sequence first, then as a list, then as an alignment. DummyDocument
     * throws an XMLSerializationException with guidance for the user, and any other class throws
     * IllegalArgumentException.
     */
    public static XMLSerializable.OldVersionCompatible createOldVersionCopy(PluginDocument document) throws XMLSerializationException {
        Class<? extends PluginDocument> documentClass = document.getClass();
        if(SequenceDocument.class.isAssignableFrom(documentClass)) {
            if (DefaultSequenceDocument.class.isAssignableFrom(documentClass)) {
                // A DefaultSequenceDocument is copied through the accessor without XML cloning;
                // any other sequence goes through createSequenceCopyEditable.
                return DefaultSequenceDocumentAccessor.createCopyWithoutXmlCloning((DefaultSequenceDocument) document);
            } else {
                return SequenceUtilities.createSequenceCopyEditable((SequenceDocument) document);
            }
        } else if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return convertSequenceList((SequenceListDocument) document); 
        } else if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            return convertAlignment((SequenceAlignmentDocument) document);
        } else if(DummyDocument.class.isAssignableFrom(documentClass)) {
            throw new XMLSerializationException("Sorry, but you can't export documents in a format compatible with old versions of Geneious if the plugin which the document was created by is not currently installed. " +
                    "Try going to Tools -> Plugins and installing the appropriate plugin.");
        } else {
            throw new IllegalArgumentException("class " + document.getClass() + " isn't a recognized old version supported class");
        }
    }

    /**
     * Rebuilds an alignment as a DefaultAlignmentDocument, keeping sequence order, mate pairs, the
     * reference index and the alignment settings. A DefaultAlignmentDocument whose alignment data
     * is not held in memory is rebuilt with a SequenceListOnDisk builder; every other alignment is
     * built in memory.
     */
    private static DefaultAlignmentDocument convertAlignment(SequenceAlignmentDocument original) throws XMLSerializationException {
        DefaultAlignmentDocument converted;
        boolean seqsStoredOnDisk = original instanceof DefaultAlignmentDocument && ((DefaultAlignmentDocument) original).getAlignmentDataForSequencesNotInMemory() != null;
        if(seqsStoredOnDisk) {
            try {
                SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(
                        false,
                        original.getSequenceType() == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                        true);
                // The builder receives the reference sequence before any other sequence.
                if (original.getContigReferenceSequenceIndex() >= 0) {
                    builder.addAlignmentReferenceSequence(original.getSequence(original.getContigReferenceSequenceIndex()), ProgressListener.EMPTY);
                }
                if(original.getCircularLength() > 0) {
                    builder.setCircularAlignmentLength(original.getCircularLength());
                }
                for (int i = 0; i < original.getNumberOfSequences(); i++) {
                    SequenceDocument sequence = convertSequence(original.getSequence(i));
                    int mateIndex = original.getMateIndex(i);
                    // Each mate pair is added once, when i reaches the lower index of the two; at
                    // the higher index mateIndex is below i, so nothing is added. Example: mates 2
                    // and 5 are added together at i = 2, and i = 5 adds nothing.
                    if (mateIndex >= 0) {
                        if (mateIndex >= i) {
                            builder.addSequenceWithMate(sequence, convertSequence(original.getSequence(mateIndex)), original.getMateExpectedDistance(i), original.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
                        }
                    } else {
                        builder.addSequence(sequence, ProgressListener.EMPTY);
                    }
                }
                converted = builder.toAlignmentDocument(ProgressListener.EMPTY);
            } catch(DocumentOperationException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            converted = new DefaultAlignmentDocument();
            for (SequenceDocument sequence : original.getSequences()) {
                converted.addSequence(convertSequence(sequence));
            }
            // In memory, all sequences are added first and mates are linked afterwards; each pair
            // is linked once from its lower index, using that index's expected distance.
            for (int i = 0; i < original.getNumberOfSequences(); i++) {
                int mateIndex = original.getMateIndex(i);
                if (mateIndex > i) {
                    converted.setMates(i, mateIndex, original.getMateExpectedDistance(i));
                }
            }
            if (original.getContigReferenceSequenceIndex() >= 0) {
                converted.setContigReferenceSequenceIndex(original.getContigReferenceSequenceIndex());
            }
        }

        // These properties are copied whichever build path was taken.
        converted.setName(original.getName());
        converted.setContig(original.isContig());
        converted.setFreeEndGapAlignment(original.isFreeEndGapAlignment());
        converted.setAnnotationsOnConsensus(original.getAnnotationsOnConsensus());
        converted.setCircularLength(original.getCircularLength());
        converted.setQueryCentricAlignment(original.isQueryCentricAlignment());
        // Confirms the result really can be written as 6.0 before it is returned.
        if(converted.getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo) != Geneious.MajorVersion.Version6_0) {
            throw new IllegalStateException("Failed to covert document to version 6");
        }
        return converted;
    }

    /**
     * Copies the sequences, then carries over the paired reads manager when the original is
     * PairedReads, and finally the name.
     */
    private static DefaultSequenceListDocument convertSequenceList(SequenceListDocument original) throws XMLSerializationException {
        DefaultSequenceListDocument converted = copySequenceListByType(original);
        if(original instanceof PairedReads) {
            converted.setPairedReadsManager(((PairedReads)original).getImmutablePairedReadManager());
        }
        converted.setName(original.getName());
        if(converted.getVersionSupport(XMLSerializable.VersionSupportType.OldestVersionSerializableTo) != Geneious.MajorVersion.Version6_0) {
            throw new IllegalStateException("Failed to covert document to version 6");
        }
        return converted;
    }

    /**
     * Uses the on-disk builder when the nucleotide list is on disk, or when the amino acid list is
     * on disk and one of the two lists is empty. The builder takes the nucleotide list when it has
     * any sequences and the amino acid list otherwise.
     */
    private static DefaultSequenceListDocument copySequenceListByType(SequenceListDocument original) throws XMLSerializationException {
        List<NucleotideSequenceDocument> nucSequences = original.getNucleotideSequences();
        List<AminoAcidSequenceDocument> aaSequences = original.getAminoAcidSequences();
        boolean seqsOnDisk = nucSequences instanceof SequenceListOnDisk
                || (aaSequences instanceof SequenceListOnDisk && (nucSequences.size() == 0 || aaSequences.size() == 0));
        if(seqsOnDisk) {
            boolean isNucleotideType = nucSequences.size() > 0;
            List<? extends SequenceDocument> sequencesOnDisk = isNucleotideType ? nucSequences : aaSequences;
            try {
                SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(
                        false,
                        isNucleotideType ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                        false);
                for(SequenceDocument sequenceDocument : sequencesOnDisk) {
                    builder.addSequence(convertSequence(sequenceDocument), ProgressListener.EMPTY);
                }
                return builder.toSequenceListDocument(ProgressListener.EMPTY);
            } catch(DocumentOperationException e) {
                throw new XMLSerializationException(e);
            }
        }
        // Otherwise both lists are converted in memory, keeping their order, and combined into one
        // document.
        List<NucleotideSequenceDocument> convertedNucSequences = new ArrayList<>(nucSequences.size());
        List<AminoAcidSequenceDocument> convertedAaSequences = new ArrayList<>(aaSequences.size());
        for(NucleotideSequenceDocument sequence : nucSequences) {
            convertedNucSequences.add((NucleotideSequenceDocument)convertSequence(sequence));
        }
        for(AminoAcidSequenceDocument sequence : aaSequences) {
            convertedAaSequences.add((AminoAcidSequenceDocument)convertSequence(sequence));
        }
        return DefaultSequenceListDocument.forBothSequenceTypes(convertedNucSequences, convertedAaSequences);
    }

    /**
     * Returns the same sequence when it already serializes to 6.0, so no copy is made; otherwise
     * it copies the sequence through createOldVersionCopy and checks the copy.
     */
    private static SequenceDocument convertSequence(SequenceDocument sequenceDocument) throws XMLSerializationException {
        if(isOldVersionSerializable(sequenceDocument)) {
            return sequenceDocument;
        }
        sequenceDocument = (SequenceDocument)createOldVersionCopy(sequenceDocument);
        // pretty sure they always are but its easy to double check
        if(!isOldVersionSerializable(sequenceDocument)) {
            throw new IllegalStateException("DefaultSequenceDocuments are always serializable to version 6");
        }
        return sequenceDocument;
    }

    /**
     * True only when the oldest version the sequence can be written as is exactly 6.0.
     */
    private static boolean isOldVersionSerializable(SequenceDocument sequenceDocument) {
        return XMLSerializable.VersionSupportType.OldestVersionSerializableTo.getVersionSupport(sequenceDocument) == Geneious.MajorVersion.Version6_0;
    }
}

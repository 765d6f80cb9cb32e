package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ServiceLocator {
   private static ServiceSelectionController defaultProvider = new ServiceSelectionController() {
   };

   public static ServiceSelectionController getDefaultProvider() {
      return defaultProvider;
   }

   public static void setDefaultProvider(ServiceSelectionController defaultProvider) {
      ServiceLocator.defaultProvider = defaultProvider;
   }

   public static ServiceNode getCurrentService() {
      return currentService;
   }

   public static void setCurrentService(ServiceNode currentService) {
      ServiceLocator.currentService = currentService;
   }

   /**
    * Depth-first search from node that returns the first node whose service ID equals name.
    * Returns null when node or name is null or nothing matches.
    */
   static ServiceNode findService(ServiceNode node, String name) {
      if (node != null && name != null) {
         GeneiousService service = node.getService();
         String uniqueID = service.getUniqueID();
         // A null ID is only logged, and the search still descends into this node's children.
         if (uniqueID == null) {
            Logs.warning("service =" + service.getName() + " has null unique ID");
         }

         if (uniqueID != null && uniqueID.equals(name)) {
            return node;
         } else if (service instanceof WritableDatabaseService && uniqueID != null && !name.startsWith(uniqueID)) {
            return null;
         } else if (service.hasShutdownOrStartedShuttingDown()) {
            return null;
         } else {
            Iterator iterator = node.getChildren().iterator();

            ServiceNode found;
            do {
               if (!iterator.hasNext()) {
                  return null;
               }

               ServiceNode child = (ServiceNode)iterator.next();
               found = findService(child, name);
            } while(found == null);

            return found;
         }
      } else {
         return null;
      }
   }

   public static String toCanonicalName(String name) {
      if (name == null) {
         return null;
      } else if (name.equals("EMBL_pubmed")) {
         return "NCBI_pubmed";
      } else if (name.equals("NCBI BLAST")) {
         return "NCBI_blast";
      } else if (name.equals("ncbiblast_blastp")) {
         return "NCBI_blastp";
      } else if (name.equals("ncbiblast_blastn")) {
         return "NCBI_blastn";
      } else if (name.equals("ncbiblast_blastx")) {
         return "NCBI_blastx";
      } else if (name.equals("ncbiblast_blasttn")) {
         return "NCBI_blasttn";
      } else if (name.equals("ncbiblast_blasttx")) {
         return "NCBI_blasttx";
      } else if (name.equals("ncbiblast_blasttx")) {
         return "NCBI_blasttx";
      } else if (name.equals("NCBI_popset_gbc")) {
         return "NCBI_popset";
      } else if (name.equals("EMBL_UniProt")) {
         return "UniProt";
      } else if (name.equals("EuPathDB")) {
         return "EuPathDB Service";
      } else if (!name.equals(DEFAULT_PREFIX) && name.startsWith(DEFAULT_PREFIX) && name.charAt(DEFAULT_PREFIX.length()) != '_') {
         return DEFAULT_PREFIX + "_" + name.substring(DEFAULT_PREFIX.length());
      } else if (NUCLEOTIDE_DB_NAMES.contains(name)) {
         return name + ".nt";
      } else {
         return PROTEIN_DB_NAMES.contains(name) ? name + ".aa" : name;
      }
   }

   public static ServiceNode findCurrentServiceByName(String name) {
      // The name is made canonical first so aliases match the IDs that findService compares.
      return findService(currentService, toCanonicalName(name));
   }

   public static boolean isCurrentServiceAvailable() {
      if (currentService == null) {
         return false;
      } else {
         return currentService.isRunning();
      }
   }

   /**
    * Call only while a current service is set.
    */
   public static void stopCurrentService() {
      currentService.stop();
   }

   private static String DEFAULT_PREFIX = "BMCollaboration";
   private static final List<String> NUCLEOTIDE_DB_NAMES = Arrays.asList("NCBI_wgs", "NCBI_est_human", "NCBI_htgs", "NCBI_dbsts", "NCBI_gss", "NCBI_pat", "NCBI_month", "NCBI_env_nt", "NCBI_nr", "NCBI_est_others", "NCBI_pdb", "NCBI_est", "NCBI_refseq_genomic", "NCBI_est_mouse", "NCBI_chromosome");
   private static final List<String> PROTEIN_DB_NAMES = Arrays.asList("NCBI_env_nr", "NCBI_swissprot", "NCBI_refseq_protein");
   private static ServiceNode currentService;
}

package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.DocumentTransferUtilities;

public class WritableDatabaseUtilitiesImplementation {
   public static void setImplementation() {
      WritableDatabaseService.setUtilitiesImplementation(DocumentTransferUtilities::copyDocumentsBetweenServices);
   }
}

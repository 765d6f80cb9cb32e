/*
 * Installs DocumentCopier.copyDocumentsBetweenServices as the utilities implementation behind
 * WritableDatabaseService.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.DocumentCopier;

public class WritableDatabaseUtilitiesImplementation {
   public static void setImplementation() {
      WritableDatabaseService.setUtilitiesImplementation(DocumentCopier::copyDocumentsBetweenServices);
   }
}

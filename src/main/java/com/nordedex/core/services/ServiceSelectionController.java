/*
 * Base for the controller of service selection, the document viewer and the help panel. Every
 * method throws UnsupportedOperationException, except two convenience overloads that forward to
 * another method. A subclass therefore overrides each operation it supports, and those two
 * overloads then work through its override. A call to any method the subclass leaves alone fails
 * at run time rather than being silently ignored.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Controller for the selected services, the viewer and the help panel. All operations are unsupported by default.
 */
public abstract class ServiceSelectionController {

   /**
    * @return The currently selected {@link ServicePanel}.
    */
   public ServicePanel getSelectedServicePanel(){
      throw new UnsupportedOperationException("not implemented");
   }

   public ServiceNode getSelectedService() {
      throw new UnsupportedOperationException("not implemented");
   }
   /**
    * Forwards with followAlias set to true, so this overload works in a subclass only if it
    * overrides the two-argument version.
    */
   public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers) {
      return getSelectedWritableDatabaseServices(excludeFoldersThatAreChildFoldersOfOthers, true);
   }

   public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean excludeFoldersThatAreChildFoldersOfOthers, boolean followAlias) {
      throw new UnsupportedOperationException("not implemented");
   }
   public List<GeneiousService> getSelectedServices(boolean excludeFoldersThatAreChildFoldersOfOthers)
   {
      throw new UnsupportedOperationException("not implemented");
   }

   /**
    * Single-service form of setSelectedServices.
    */
   public void setSelectedService(final ServiceNode service, final Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService) {
      if(service != null) {
         // A non-null service is wrapped in an immutable one-element list and passed on with both
         // runnable arguments unchanged.
         setSelectedServices(Collections.singletonList(service), runAfterServiceSelected, runRunnableIfCouldntSelectService);
      } else if(runRunnableIfCouldntSelectService) {
         runAfterServiceSelected.run();
      }
   }

   public void setSelectedServices(List<ServiceNode> services, Runnable runAfterServiceSelected, boolean runRunnableIfCouldntSelectService)
   {
      throw new UnsupportedOperationException("not implemented");
   }
   /**
    * The viewer's name, icon, component, documents and DocumentViewer are all passed together for
    * a subclass to show in the help panel.
    */
   public void helpPanelViewerSelected(String name, Icon icon, JComponent viewerComponent, AnnotatedPluginDocument[] documents, DocumentViewer documentViewer) {
      throw new UnsupportedOperationException("not implemented");
   }
   public void documentTableSelectionChanged()
   {
      throw new UnsupportedOperationException("not implemented");
   }

   public void documentTableModelChanged() {
      throw new UnsupportedOperationException("not implemented");
   }

   public boolean isTutorialShowing(){
      throw new UnsupportedOperationException("not implmented");
   }

   public void setTutorialVisible(boolean isVisible){
      throw new UnsupportedOperationException("not implmented");
   }

   public void setViewerExpanded(boolean isExpanded){
      throw new UnsupportedOperationException("not implmented");
   }

   public void showHelp(){
      throw new UnsupportedOperationException("not implmented");
   }

   /**
    * Sets the text of the help viewer.
    *
    * @param heading The heading to use for the help viewer.
    * @param viewerHelp The help text for the viewer.
    */
   public void setHelpText(String heading, String viewerHelp) {
      throw new UnsupportedOperationException("not implmented");
   }

   /**
    * Resets the help viewer's help text to the default.
    */
   public void resetHelpTextToDefault() {
      throw new UnsupportedOperationException("not implmented");
   }

   /**
    * The character that started the filter request is passed in, presumably so a subclass can
    * place it in the filter field.
    */
   public void focusDocumentFilter(char firstCharacter) {
      throw new UnsupportedOperationException("not implmented");
   }
}

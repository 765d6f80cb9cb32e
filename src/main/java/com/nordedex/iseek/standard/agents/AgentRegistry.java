/*
 * Process-wide static registry of agents, each stored as a serialized XML hidden element in the
 * hidden agents folder of a writable database. It initialises lazily on first use: it registers a
 * listener that forwards database-service events to every agent, loads agents from every database
 * service, and may show a one-time notice. agentIds and agents are kept in step with the database
 * by add, update and delete under the class lock. notifyAgentChanged informs status listeners and
 * then persists the agent.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousStrings;
import com.nordedex.geneious.common.privateapi.DatabaseServiceUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class AgentRegistry
{
  public static final String AGENTS_FOLDER = "agents";
  /**
   * Element id for each registered agent; loadAgentsFrom uses its values as the set of
   * already-loaded element names.
   */
  private static Map<Agent, String> agentIds = new HashMap<Agent, String>();
  private static List<Agent> agents = new CopyOnWriteArrayList<Agent>();
  private static Preferences getPreferences() {
    return Preferences.userNodeForPackage(AgentRegistry.class);
  }

  private static boolean initialised = false;
  private static ServiceListener servicesListener = new ServiceListener.ServiceListenerAdapter() {
      @Override
      public void serviceStatusChanged(final ServiceNode node, final GeneiousService.ServiceStatus oldStatus, final GeneiousService.ServiceStatus newStatus) {
          // Only events about database services reach agents, status events with no real change
          // are dropped, and each handler iterates a fresh copy of the list.
          if(!(node.getService() instanceof DatabaseService) || oldStatus == newStatus) {
              return;
          }
          for (Agent a : new ArrayList<Agent>(agents)) {
              a.serviceStatusChanged(node, oldStatus, newStatus);
          }
      }

      @Override
      public void serviceChildAdded(final ServiceNode parent, final ServiceNode child) {
          if(!(child.getService() instanceof DatabaseService)) {
              return;
          }
          for (Agent a : new ArrayList<Agent>(agents)) {
              a.serviceChildAdded(parent, child);
          }
      }

      @Override
      public void serviceChildRemoved(final ServiceNode parent, final ServiceNode child) {
          if(!(child.getService() instanceof DatabaseService)) {
              return;
          }
          for (Agent a : new ArrayList<Agent>(agents)) {
              a.serviceChildRemoved(parent, child);
          }
      }
  };

  private static synchronized void initialise() {
    if(initialised) {
      return;
    }
    ServiceNode.ServiceRegistry.addServiceListener(servicesListener);

    // Set before loading because loadAgentsFrom calls notifyAgentChanged, which calls updateAgent,
    // which calls initialise; the class lock is reentrant, so without the flag that nested call
    // would register the listener again and recurse into loading.
    initialised = true;
    loadAgents();
    final Preferences preferences = Preferences.userNodeForPackage(AgentRegistry.class);
    String shownMessageKey = "shownAgentsMovedMessage";
    if(!TestGeneious.isRunningTest() && !preferences.getBoolean(shownMessageKey, false) && !agents.isEmpty()) {
        Dialogs.showMessageDialog("<html><b>Agents are now accessible from the <i>View</i> menu.</b><br><br>" +
                        "The <i>Agents</i> button is no longer in the main toolbar. To add it back, right-click on the" +
                        " toolbar and select <i>Customize</i>.",
                "Agents Moved", null, Dialogs.DialogIcon.INFORMATION);
    }
    // Stored even when the dialog was skipped, so the notice appears at most once, and never if
    // the first initialisation found no agents or ran under tests.
    preferences.putBoolean(shownMessageKey, true);
  }

  public static void reset() {
    // Agents are shut down before taking the lock; the lists are then emptied and initialise
    // reloads every agent and re-registers the listener.
    shutdown();
    synchronized (AgentRegistry.class) {
        agents.clear();
        agentIds.clear();
        initialised = false;
        initialise();
    }
  }

  public static boolean loadOnStart = true;

  private static WritableDatabaseService getAgentsFolder(WritableDatabaseService service) throws DatabaseServiceException {
      return service.getDatabaseRoot().getHiddenFolder(AGENTS_FOLDER, true);
  }

  public static synchronized void loadAgents() {
      List<WritableDatabaseService> databaseServices = (List<WritableDatabaseService>) (List) DatabaseServiceUtilities.getDatabaseServices();

      for (WritableDatabaseService service : databaseServices) {
          loadAgentsFrom(service);
      }
  }

  private static synchronized void loadAgentsFrom(WritableDatabaseService service) {
      try {
          final List<String> failedNames = new ArrayList<String>();
          if (service.hasShutdownOrStartedShuttingDown()) {
              return;
          }
          WritableDatabaseService agentsFolder = getAgentsFolder(service);
          Preferences preferences = getPreferences();
          for (String name : agentsFolder.getHiddenElementNames()) {
              // Skips elements already held by a registered agent and names the user silenced with
              // the checkbox below, whose preference is true for that name.
              if (agentIds.values().contains(name) || preferences.getBoolean(name, false)) {
                  continue;
              }
              Agent agent;
              try {
                  agent = XMLSerializer.classFromXML(agentsFolder.getHiddenElement(name, ProgressListener.EMPTY),
                          Agent.class);
              } catch (XMLSerializationException e) {
                  // Failed elements are collected so one dialog reports them all rather than one
                  // per element.
                  failedNames.add(name);
                  continue;
              } catch (DatabaseServiceException e) {
                  failedNames.add(name);
                  continue;
              }
              // Storage must be set before registering, since updateAgent compares it with the
              // agents folder of the agent's own database.
              agent.setStorage(agentsFolder);
              agentIds.put(agent, name);
              agents.add(agent);
              // Informs status listeners and writes the agent back; if its database's agents
              // folder is a different object from where it was found, updateAgent moves the
              // element and records the new id.
              notifyAgentChanged(agent);
          }
          if (failedNames.size() > 0 && !service.hasShutdownOrStartedShuttingDown()) {
              ThreadUtilities.invokeNowOrLater(new Runnable() {
                  @Override
                  public void run() {
                      // Three failures read "3 agents could not be loaded...", a single one "An
                      // agent could not be loaded...".
                      final String message = (failedNames.size() > 1 ? failedNames.size() + " agents" : "An agent") +
                              " could not be loaded.\nThis may be because " +
                              GeneiousStrings.getProductName() + " was incorrectly shut down";
                      Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Could Not Load Agent", null, Dialogs.DialogIcon.ERROR);
                      JCheckBox checkBox = new JCheckBox("Dont show this again", false);
                      Dialogs.showDialog(dialogOptions, message, checkBox);
                      // Ticking the box stores true under each failed name, so later loads skip
                      // those names at the check above.
                      if (checkBox.isSelected()) {
                          for (String name : failedNames) {
                              preferences.putBoolean(name, true);
                          }
                      }
                  }
              });
          }
          Logs.fine("done initialising");
      } catch (DatabaseServiceException e) {
          if (!service.hasShutdownOrStartedShuttingDown()) {
              ErrorUtilities.reportError("Failed to load agents" +
                      "\n\n", e);
          }
      }
  }

  public static synchronized void updateAgent(Agent agent) {
    initialise();

    Logs.fine("after initialised");
    Element element = XMLSerializer.classToXML("agent", agent);

    // A null serialization or an unregistered agent is ignored silently, unlike addAgent, which
    // throws.
    if (element == null) {
        return;
    }

    if (!agentIds.keySet().contains(agent)) {
        return;
    }

    try
    {
      WritableDatabaseService agentsFolder = getAgentsFolder(agent.getDatabase());
      String id = agentIds.get(agent);
      // Compared by identity: when the agent's database yields a different agents folder than its
      // storage, the old element is removed, a new one added there and its new id recorded;
      // otherwise the element is rewritten in place.
      if(agentsFolder != agent.getStorage()) {
          agent.getStorage().removeHiddenElement(id);
          agent.setStorage(agentsFolder);
          id = agentsFolder.addHiddenElement(element, ProgressListener.EMPTY);
          agentIds.put(agent, id);
      } else {
          agentsFolder.updateHiddenElement(id, element, ProgressListener.EMPTY);
      }
    }
    catch (DatabaseServiceException e)
    {
      ErrorUtilities.reportError("Failed to update agent: " + e.getUserMessage(), e);
    }
  }

  public static synchronized void addAgent(Agent agent) {
    initialise();

    Element element = XMLSerializer.classToXML("agent", agent);
    if (element == null) {
        throw new IllegalArgumentException("agent.toXml failed (returned null)");
    }

    try
    {
      WritableDatabaseService agentsFolder = getAgentsFolder(agent.getDatabase());
      // Storage changes before the write, so it stays changed even if adding fails; the agent is
      // registered only after the write succeeds.
      agent.setStorage(agentsFolder);
      String id = agentsFolder.addHiddenElement(element, ProgressListener.EMPTY);
     
      agentIds.put(agent, id);
      agents.add(agent);
    }
    catch (DatabaseServiceException e)
    {
      ErrorUtilities.reportError("Failed to save new agent.\n\n", e);
    }
  }

  public static synchronized void deleteAgent(Agent agent) {
    initialise();

    // Stopping comes before the id check, so an unregistered agent is still stopped before the
    // IllegalArgumentException.
    agent.stop();

    String id = agentIds.get(agent);
    if (id == null) {
        throw new IllegalArgumentException("Cannot delete agent because it doesn't exist.");
    }
    try {
      // The in-memory entries are dropped only if removing the element succeeds, so on a database
      // error the agent stays registered.
      agent.getStorage().removeHiddenElement(id);
      agentIds.remove(agent);
      agents.remove(agent);
    }
    catch (DatabaseServiceException e)
    {
      ErrorUtilities.reportError("Failed to delete agent.\n\n", e);
    }
  }

  public static synchronized List<Agent> getAgents() {
    if(!initialised) {
      initialise();
    }

    return new ArrayList<Agent>(agents);
  }

  public static synchronized int getAgentCount() {
    if(!initialised) {
      initialise();
    }

    return agents.size();
  }

  /**
   * Takes no class lock and keeps both lists; only reset clears them.
   */
  public static void shutdown() {
    ServiceNode.ServiceRegistry.removeServiceListener(servicesListener);
    for(Agent agent : agents) {
      agent.shutdown();
    }
  }

  public static interface StatusListener {
    public void StatusChanged(Agent agent);
  }

  public static void addStatusListener(StatusListener s) {
    statusListeners.add(s);
  }

  public static void removeStatusListener(StatusListener s) {
    statusListeners.remove(s);
  }

  /**
   * Listeners hear of the change before it is persisted; updateAgent takes the class lock and
   * initialises the registry if needed.
   */
  public static void notifyAgentChanged(Agent agent) {
    for(StatusListener s : statusListeners) {
      s.StatusChanged(agent);
    }

    updateAgent(agent);
  }

  private static List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();

  private static ArrayList<String> listAgentFileNames() {
    ArrayList<String> agentNames = new ArrayList<String>();
    File dir = getAgentsDirectory();
    if(dir == null) {
      return agentNames;
    }
    File[] files = dir.listFiles(new AgentFileFilter());
    // E.g. "agent_blast.agt" loses its extension to become "agent_blast", then its prefix to
    // become "blast"; replaceFirst reads the prefix as a regular expression, which has no special
    // characters here.
    for(File f : files) {
      String name = f.getName();
      //chop off filename format
      name = name.substring(0,name.lastIndexOf(FILE_EXTENSION));
      //chop off prefix
      name = name.replaceFirst(FILE_PREFIX,"");
      agentNames.add(name);
    }
    return agentNames;
  }

  static class AgentFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
      String name = pathname.getName();
      return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_EXTENSION);
    }
  }


  public static String agentsDirectory = "agents";
  private static final String FILE_PREFIX  = "agent_";
  private static final String FILE_EXTENSION = ".agt";
  private static File getAgentsDirectory() {
    // A relative name resolves against the process's working directory; a missing directory yields
    // null, which listAgentFileNames turns into an empty list.
    File f = new File(agentsDirectory);
    if(!FileUtilities.exists(f)) {
      return null;
    }
    return f;
  }
}

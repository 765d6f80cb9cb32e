package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

/**
 * An agent object
 */
public interface Agent extends ServiceListener, XMLSerializable
{
  /**
   * Start the agent.
   */
  public void start();

  /**
   * Stop the agent
   */
  public void stop();

  /**
   * Stop the agent, and do not allow it to be started again
   */
  public void shutdown();

  /**
   * Set whether the agent is enabled or not
   * @param enabled false if the agent should be disabled, otherwise true.
   */
  public void setEnabled(boolean enabled);

  /**
   * Allow the agent to refresh the documents
   */
  public void refresh();

  /**
   * Test whether the agent is running
   * @return a boolean
   */
  public boolean isRunning();

  /**
   * Test is the agent is active or not
   * @return a boolean
   */
  public boolean isActive();

  /** Get a description of the agent */
  public String getDescription();

  /** Get the checking interval */
  public int getInterval();

  /** Get a string showing the status of the agent */
  public String getStatus();

  /** Get the DatabaseService to search */
  public WritableDatabaseService getDatabase();

  /** Get the name of the agent */
  public String getAgentName();

  /** Set the checking interval for the agent */
  public void setInterval(int seconds);

  /** Set the description */
  public void setDescription(String description);

  /** Set the query */
  public void setQuery(com.nordedex.geneious.publicapi.databaseservice.Query query);

  /** Set the database to search */
  public void setDatabase(WritableDatabaseService database);

  /** Set the folder where the agent is stored */
  public void setStorage(WritableDatabaseService storage);
  /** Return the folder where the agent is stored */
  public WritableDatabaseService getStorage();
}

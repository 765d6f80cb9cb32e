/*
 * Checks that AgentRegistry runs query agents and keeps them in the root's hidden "agents" folder.
 * In the first test, a QueryAgent searching "kinase" every interval copies matches into that
 * folder and saves itself there with the URNs it has seen. After a restart it is loaded again,
 * running, and copies nothing it saw before; deleting it stops it and removes its element. The
 * second test writes agent elements that cannot be loaded and checks that they are skipped but
 * kept. Agents run asynchronously, so every check polls with a 10-second deadline.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.iseek.application.Main;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Agents run their query every interval, are saved in the hidden folder "agents", load at start, are deleted. */
class AgentRegistryTest {

    @Test
    void anAgentCopiesNewMatchingDocumentsIsSavedSurvivesARestartAndIsDeleted(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        // Only names containing "kinase" match, so "primer" is never copied.
        addSequence(database, "kinase gene");
        addSequence(database, "primer");
        final QueryAgent agent = newAgent(database);
        AgentRegistry.addAgent(agent);
        agent.start();
        WritableDatabaseService agentsFolder = database.getHiddenFolder(AgentRegistry.AGENTS_FOLDER, true);
        // The agent's storage is the same hidden folder instance that the registry returns.
        assertSame(agentsFolder, agent.getStorage());
        assertEquals("kinase gene", await(agentsFolder, 1).get(0).getName());
        addSequence(database, "kinase promoter");
        // The test expects the later copy at index 1, after the first one.
        assertEquals("kinase promoter", await(agentsFolder, 2).get(1).getName(), "a later run copies the new match");
        // The agent is the folder's single hidden element, stored beside the copied documents.
        assertEquals(1, agentsFolder.getHiddenElementNames().size());
        final long saved = System.currentTimeMillis() + 10000;
        // Polls until the saved element lists two seen URNs, one per copy. Without this wait, the
        // restart could load an agent that would copy "kinase promoter" again.
        while (agentsFolder.getHiddenElements(ProgressListener.EMPTY).values().iterator().next().getChild("queryAgent")
                .getChild("seen").getChildren("urn").size() < 2 && System.currentTimeMillis() < saved) {
            Thread.sleep(50); // the agent is saved with what it has seen just after its copies
        }
        Main.close();

        database = Main.start(temp.toFile());
        agentsFolder = database.getHiddenFolder(AgentRegistry.AGENTS_FOLDER, true);
        final List<Agent> agents = AgentRegistry.getAgents();
        assertEquals(1, agents.size());
        final Agent loaded = agents.get(0);
        // The loaded agent is tied to the new root instance, not to the one from before the
        // restart.
        assertSame(database, loaded.getDatabase());
        assertEquals(1, loaded.getInterval());
        assertTrue(loaded.isRunning());
        final long end = System.currentTimeMillis() + 10000;
        while (!loaded.getStatus().equals("0 new documents found") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("0 new documents found", loaded.getStatus(), "what it saw before the restart is not copied again");
        // Still 2 documents: the first run after the restart added none.
        assertEquals(2, await(agentsFolder, 2).size());

        // Deleting stops the agent, drops it from the registry and removes its hidden element.
        AgentRegistry.deleteAgent(loaded);
        assertFalse(loaded.isRunning());
        assertTrue(AgentRegistry.getAgents().isEmpty());
        assertTrue(agentsFolder.getHiddenElementNames().isEmpty());
        Main.close();
    }

    @Test
    void agentsThatCannotBeLoadedAreLeftOutAndTheOthersStartAlsoOnAFolder(@TempDir Path temp) throws Exception {
        WritableDatabaseService database = Main.start(temp.toFile());
        final QueryAgent agent = newAgent(database);
        AgentRegistry.addAgent(agent);
        // A second agent on the child folder "Genes" checks that agents on folders other than the
        // root are loaded too.
        AgentRegistry.addAgent(newAgent(database.createChildFolder("Genes")));
        final WritableDatabaseService agentsFolder = database.getHiddenFolder(AgentRegistry.AGENTS_FOLDER, true);
        // Copies of the first agent's XML are broken in two ways: a database ID with no folder,
        // and an interval that is not a number. A third element names a class that does not exist.
        final Element goneDatabase = XMLSerializer.classToXML("agent", agent);
        goneDatabase.getChild("queryAgent").getChild("database").setText("LocalDocuments/Gone");
        final Element badInterval = XMLSerializer.classToXML("agent", agent);
        badInterval.getChild("queryAgent").getChild("interval").setText("hourly");
        final Element unknownClass = new Element("agent").setAttribute("class", "com.nordedex.NoSuchAgent").addContent(new Element("x"));
        for (Element element : new Element[]{goneDatabase, badInterval, unknownClass}) {
            // Each element gets its own name, so the folder then holds 2 agents plus 3 broken
            // ones.
            agentsFolder.addHiddenElement(element, ProgressListener.EMPTY);
        }
        Main.close();

        database = Main.start(temp.toFile());
        final List<Agent> agents = AgentRegistry.getAgents();
        assertEquals(2, agents.size(), "the folder's agent is loaded too");
        // Whichever agent does not use the root is the one on "Genes".
        final Agent onFolder = agents.get(0).getDatabase() == database ? agents.get(1) : agents.get(0);
        assertSame(database.getChildService("Genes"), onFolder.getDatabase());
        assertTrue(agents.get(0).isRunning() && agents.get(1).isRunning());
        final WritableDatabaseService agentsFolderAfterRestart = database.getHiddenFolder(AgentRegistry.AGENTS_FOLDER, true);
        assertEquals(5, agentsFolderAfterRestart.getHiddenElementNames().size(), "unloadable agents are kept");
        AgentRegistry.deleteAgent(onFolder);
        // Only the deleted agent's element goes, taking the count from 5 to 4.
        assertEquals(4, agentsFolderAfterRestart.getHiddenElementNames().size());
        Main.close();
    }

    private static QueryAgent newAgent(WritableDatabaseService database) {
        final QueryAgent agent = new QueryAgent();
        // The query is matched against document names, as the "kinase" and "primer" names show.
        agent.setQuery(Query.Factory.createQuery("kinase"));
        agent.setDatabase(database);
        agent.setInterval(1);
        return agent;
    }

    private static void addSequence(WritableDatabaseService database, String name) throws Exception {
        database.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, "", "ACGT")), ProgressListener.EMPTY);
    }

    /** @return the documents of the folder once it holds the count, or after 10 seconds */
    private static List<AnnotatedPluginDocument> await(WritableDatabaseService folder, int count) throws Exception {
        // Polls every 50 ms. After 10 seconds it returns whatever is there, so a shortfall shows
        // up in the caller's assertion.
        final long end = System.currentTimeMillis() + 10000;
        List<AnnotatedPluginDocument> documents;
        // A browse query returns every document in the folder.
        while ((documents = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)).size() < count
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return documents;
    }
}

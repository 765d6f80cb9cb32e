package com.nordedex.core.services;

import com.nordedex.core.closing.Closable;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.panels.StatusProvider;

/**
 * UI panel for a service, with a status provider and an optional exportable component.
 */
public class ServicePanel extends JPanel implements Closable
{
    /**
     * Each panel gets its own helper instance, so status items are not shared between panels.
     */
    StatusProvider statusProvider = new StatusProvider.Helper(); // Status items to aid building of GUI elements such as the toolbars
    private JComponent exportableComponent;
    
    /**
     * Hook for when this panel becomes selected. Does nothing by default.
     */
    public void servicePanelSelected()
    {

    }

    /**
     * Hook for when this panel is no longer selected. Does nothing by default.
     */
    public void servicePanelUnselected()
    {

    }
    
    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Returns null until setExportableComponent has been called.
     */
    public JComponent getExportableComponent() {
        return exportableComponent;
    }

    public void setExportableComponent(JComponent exportableComponent) {
        this.exportableComponent = exportableComponent;
    }

    /**
     * Always allows closing. A subclass holding state that must not be lost can override this to
     * refuse.
     */
    @Override
    public boolean canClose() {
        return true;
    }
}

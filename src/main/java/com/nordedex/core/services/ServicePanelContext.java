package com.nordedex.core.services;

/**
 * The place a {@link ServicePanel} is created for, passed to {@link ServiceNode#createServicePanel}.
 * The program shows service panels only in its main window, so the context carries nothing more.
 */
public final class ServicePanelContext {
}

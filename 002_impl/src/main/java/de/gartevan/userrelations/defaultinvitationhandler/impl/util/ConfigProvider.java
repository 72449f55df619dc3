/*
 * Supplies a single, lazily created configuration provider built on the OSGi base class; the
 * private constructor forces every caller through getInstance.
 */
package de.gartevan.userrelations.defaultinvitationhandler.impl.util;

import de.gartevan.common.configuration.AbstractOsgiConfigurationProvider;

public final class ConfigProvider extends AbstractOsgiConfigurationProvider {
    private static ConfigProvider instance = null;

    private ConfigProvider() {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ConfigProvider getInstance() {
        if (instance == null) {
            instance = new ConfigProvider();
        }

        return instance;
    }
}

// Stand-in for the portal's maintenance service.
package de.gartevan.core.maintenance.iface;

public interface MaintenanceBF {

  boolean isMaintenanceActive();
}

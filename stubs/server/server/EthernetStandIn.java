/*
 * Stand-in for the TV box's Ethernet system service (the "ethernet" binder behind
 * EthernetManager), which the host does not have. It keeps one IP configuration per interface in
 * memory and an enabled flag; every other call of the service does nothing.
 * register() puts a fresh one in the service manager; tests and the start command call it before
 * any screen is built.
 */
package server;

import android.net.IEthernetManager;
import android.net.IpConfiguration;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.HashMap;
import java.util.Map;

public class EthernetStandIn extends IEthernetManager.Default {
    private final Map<String, IpConfiguration> configs = new HashMap<>();
    private boolean enabled = true;

    public static EthernetStandIn register() {
        EthernetStandIn service = new EthernetStandIn();
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class, service);
        return service;
    }

    /** A copy of the interface's configuration; an interface never configured uses DHCP. */
    @Override
    public synchronized IpConfiguration getConfiguration(String iface) {
        IpConfiguration config = configs.get(iface);
        if (config == null) {
            return new IpConfiguration(IpConfiguration.IpAssignment.DHCP, IpConfiguration.ProxySettings.NONE, null, null);
        }
        return new IpConfiguration(config);
    }

    @Override
    public synchronized void setConfiguration(String iface, IpConfiguration config) {
        configs.put(iface, new IpConfiguration(config));
    }

    @Override
    public synchronized void setEthernetEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }
}

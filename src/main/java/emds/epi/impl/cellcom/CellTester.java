/*
 * Boots a cell node from a configuration file: each service element is instantiated, registered
 * under its names and, if managed, started within one runtime context; a shutdown hook later stops
 * the managed services.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ClassLoaderHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test entry point for cell communication
 * 
 *
 */
public class CellTester {
    
    public static NodeConnectionHandler callback = null;
	public CellTester() {
    }
 
    /**
     * Starts a cell node: creates, registers and starts the services of the configuration file args[0]
     * in their order; the cell runs until the process ends.
     */
    public static void main(String[] args) throws Exception {
        ConfigurationElement configuration;
        try (InputStream in = new FileInputStream(args[0])) {
            configuration = ConfigurationElement.load(in);
        }
        List<ManagedServiceBase> managedServices = new ArrayList<>();
        for (ConfigurationElement serviceConfig : configuration.getChildElements("service")) {
            Object service = ClassLoaderHelper.loadTypedClassFromConfiguration(serviceConfig, Object.class);
            // A name attribute such as "a,b" registers the same instance under both "a" and "b";
            // the parts are not trimmed, so "a, b" registers " b".
            for (String name : serviceConfig.getAttribute("name").split(",")) {
                ServiceRegistry.registerService(name, service);
            }
            // Only ManagedServiceBase instances get startup and shutdown calls; any other service
            // is just registered.
            if (service instanceof ManagedServiceBase) {
                managedServices.add((ManagedServiceBase) service);
            }
        }
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        // Commit runs only if every startup returns normally; close runs either way, and an
        // exception from a startup ends main before the shutdown hook is added.
        try {
            for (ManagedServiceBase service : managedServices) {
                service.startup(null);
            }
            handle.commit();
        } finally {
            handle.close();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (ManagedServiceBase service : managedServices) {
                // Each shutdown failure is logged and swallowed, so the remaining services, taken
                // in start order, still get shut down.
                try {
                    service.shutdown(null);
                } catch (Exception e) {
                    Logger.getLogger("emds.runtime").log(Level.SEVERE, "Failed to shut down a service", e);
                }
            }
        }));
    }
 
}

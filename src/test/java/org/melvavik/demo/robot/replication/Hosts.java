package org.melvavik.demo.robot.replication;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.Felix;
import org.apache.qpid.server.SystemLauncher;
import org.jflux.api.core.config.Configuration;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.jflux.impl.services.rk.osgi.lifecycle.OSGiComponentFactory;
import org.jflux.impl.transport.jms.ConnectionConfigUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The hosts the lifecycles run in, started in-process once per JVM: the Felix OSGi framework and
 * a Qpid Broker-J AMQP 0-10 broker. The broker listens on the host and port given by the system
 * properties broker.host (default localhost) and broker.port (default 5672).
 */
public class Hosts {
    public static final String BROKER_HOST = System.getProperty("broker.host", "localhost");
    public static final String BROKER_PORT = System.getProperty("broker.port", "5672");
    
    private static Felix theFramework;
    private static SystemLauncher theBroker;

    public static synchronized BundleContext start() throws Exception {
        if (theFramework == null) {
            Map<String, Object> felixConfig = new HashMap<>();
            felixConfig.put(Constants.FRAMEWORK_STORAGE, new File("target/felix-cache").getPath());
            felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, 
                    Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // Felix's URL handlers would refuse the broker's own classpath: URLs.
            felixConfig.put("felix.service.urlhandlers", "false");
            theFramework = new Felix(felixConfig);
            theFramework.start();
            
            Map<String, Object> context = new HashMap<>();
            context.put("qpid.amqp_port", BROKER_PORT);
            context.put("qpid.work_dir", new File("target/qpid-work").getAbsolutePath());
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("type", "Memory");
            attributes.put("initialConfigurationLocation", 
                    Hosts.class.getResource("/broker-config.json").toExternalForm());
            attributes.put("context", context);
            theBroker = new SystemLauncher();
            theBroker.startup(attributes);
        }
        return theFramework.getBundleContext();
    }
    
    public static synchronized void stop() throws Exception {
        if (theFramework != null) {
            theFramework.stop();
            theFramework.waitForStop(10000);
            theBroker.shutdown();
            theFramework = null;
        }
    }
    
    /** Registers the broker's connection config under messagingConnectionConfig = id. */
    public static ServiceRegistration registerConnectionConfig(BundleContext context, String id) {
        return registerConfig(context, "messagingConnectionConfig", id, 
                ConnectionConfigUtils.buildConnectionConfig(
                        BROKER_HOST, BROKER_PORT, null, null, null, null));
    }
    
    /** Registers a queue config, created when missing, under messagingDestinationConfig = id. */
    public static ServiceRegistration registerDestinationConfig(
            BundleContext context, String id, String queueName) {
        return registerConfig(context, "messagingDestinationConfig", id, 
                ConnectionConfigUtils.buildDestinationConfig(queueName, 
                        ConnectionConfigUtils.NODE_QUEUE, ConnectionConfigUtils.CREATE_ALWAYS));
    }
    
    public static ServiceRegistration registerConfig(BundleContext context, 
            String idKey, String id, Configuration<String> config) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(idKey, id);
        return context.registerService(Configuration.class.getName(), config, props);
    }
    
    public static ManagedServiceGroup startGroup(BundleContext context, 
            String groupId, List<Configuration<String>> configs) {
        ManagedServiceGroup group = RKManagedGroupConfigUtils.buildGroup(
                new OSGiComponentFactory(context), 
                RKManagedGroupConfigUtils.buildManagedGroupConfig(groupId, new Properties(), configs));
        group.start();
        return group;
    }
    
    /** Waits up to ten seconds for the condition; returns whether it came true. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}

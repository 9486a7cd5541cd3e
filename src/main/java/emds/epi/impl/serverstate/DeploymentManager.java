package emds.epi.impl.serverstate;

/**
 * The part of the server that deploys and starts its services; handed to the services it starts and stops.
 */
public interface DeploymentManager {
}

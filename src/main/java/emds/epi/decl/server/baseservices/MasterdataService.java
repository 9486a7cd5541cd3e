package emds.epi.decl.server.baseservices;

/**
 * Master data of this server node.
 */
public interface MasterdataService {

	/**
	 * Null when absent; BaseNodeData reads runtime.nodeid and runtime.cellname here.
	 */
	String getParameterValue(String key);

	String getParameterValueWithDefault(String key, String defaultValue);
}

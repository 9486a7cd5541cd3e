package emds.epi.impl.cellcom;

import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.impl.security.TwoWayPassword;

import java.net.InetAddress;

public interface TcpCommCellNode extends CellNode{

	void setPassword(TwoWayPassword twoWayPassword);

	TwoWayPassword getPassword();

	int getPort();

	void setPort(int port);

	InetAddress getAddress();

	String getEndpoint();

	int getMaxConnections();

	@Override
	int getCurrentConnections();

	CellContextListener getContextListener();

	void initialize(CellDispatcher cellDispatcher);
	
	/**
	 * @return true, if this is the ingoing side. If false, it is the outgoing side.
	 */
	boolean isIngoing();
}

/*
 * Stores and reads two kinds of records through a JDBC Connection taken from the current runtime
 * context under the key "DATABASECONTEXT": TCP cell entries in ORC_ESB_TCP_CELL and router entries
 * in ORC_ESB_ROUTER. Both record kinds get the same operations: list this node's rows, filtered by
 * BaseNodeData.getNodeId(); list all rows of every node; find one row by name or identifier; save
 * by delete-then-insert; and delete by identifier. Methods that call
 * RuntimeContext.createContext(true) commit or roll back through their own handle. The search,
 * remove and router-save methods open no context and never commit, so their writes take effect
 * only through the caller's context. Any SQLException is rethrown as a TechnicalException.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CellPersistenceDatabase implements CellPersistence {
	
	/**
	 * All four TCP cell selects return the same nine columns in the same order, and the
	 * row-mapping loops read them by position (1 = id through 9 = env flag). Reordering one query
	 * means changing the others, the insert and every mapping block.
	 */
	private static String SQL_SELECT_ALL_TCP_CELL_GLOBAL  = "select ETC_CELL_ID, ETC_ORCHESTRA_NODE, ETC_CELLNAME, ETC_ENDPOINT, ETC_PASSWORD, ETC_PORT, ETC_INGOING, ETC_NODE_NAME, ETC_ENV_CONF" +
        										   " from ORC_ESB_TCP_CELL";
	
	/**
	 * The single parameter is the node id, so only cells owned by the running node are returned.
	 */
	private static String SQL_SELECT_ALL_TCP_CELL = "select ETC_CELL_ID, ETC_ORCHESTRA_NODE, ETC_CELLNAME, ETC_ENDPOINT, ETC_PASSWORD, ETC_PORT, ETC_INGOING, ETC_NODE_NAME, ETC_ENV_CONF" +
    												" from ORC_ESB_TCP_CELL where ETC_ORCHESTRA_NODE = ?";
	
	/**
	 * searchTcpCellData chooses between this query and the next by its isIdentifier flag. Both
	 * bind the node id first and the search value second, so a cell owned by another node is never
	 * found.
	 */
	private static String SQL_SELECT_ALL_TCP_CELL_BY_NAME = "select ETC_CELL_ID, ETC_ORCHESTRA_NODE, ETC_CELLNAME, ETC_ENDPOINT, ETC_PASSWORD, ETC_PORT, ETC_INGOING, ETC_NODE_NAME, ETC_ENV_CONF" +
			" from ORC_ESB_TCP_CELL where ETC_ORCHESTRA_NODE = ? and ETC_CELLNAME = ?";
	
	private static String SQL_SELECT_ALL_TCP_CELL_BY_ID = "select ETC_CELL_ID, ETC_ORCHESTRA_NODE, ETC_CELLNAME, ETC_ENDPOINT, ETC_PASSWORD, ETC_PORT, ETC_INGOING, ETC_NODE_NAME, ETC_ENV_CONF" +
			" from ORC_ESB_TCP_CELL where ETC_ORCHESTRA_NODE = ? and ETC_CELL_ID = ?";
	
	/**
	 * Deletes by identifier alone, with no node filter, so a matching row is removed whichever
	 * node owns it.
	 */
	private static String SQL_DELETE_TCP_CELL = "delete from ORC_ESB_TCP_CELL where ETC_CELL_ID = ?";

	/**
	 * The placeholder order here must match the bindings in saveTcpCellData, which always writes
	 * the current node id into ETC_ORCHESTRA_NODE.
	 */
	private static String SQL_INSERT_TCP_CELL = "insert into ORC_ESB_TCP_CELL(ETC_CELL_ID, ETC_ORCHESTRA_NODE, ETC_CELLNAME, ETC_ENDPOINT, ETC_PASSWORD, ETC_PORT, ETC_INGOING, ETC_NODE_NAME, ETC_ENV_CONF )" +
                                              " values(?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Bound with the node id and true, this removes only the node's rows flagged as environment
	 * entries. Rows stored with the flag false survive.
	 */
	private static String SQL_DELETE_TCP_CELL_ENV_CONF = "delete from ORC_ESB_TCP_CELL where ETC_ORCHESTRA_NODE = ? and ETC_ENV_CONF = ?";
	
	/**
	 * The router selects share five columns in this order, and the mapping code reads them by
	 * position 1 to 5.
	 */
	private static String SQL_SELECT_ALL_ROUTER_GLOBAL = "select ERO_ID, ERO_TARGET_CELL, ERO_HOP_NAME, ERO_ORCHESTRA_NODE, ERO_ENV_CONF" +
			" from ORC_ESB_ROUTER";
	
	private static String SQL_SELECT_ALL_ROUTER = "select ERO_ID, ERO_TARGET_CELL, ERO_HOP_NAME, ERO_ORCHESTRA_NODE, ERO_ENV_CONF" +
			" from ORC_ESB_ROUTER where ERO_ORCHESTRA_NODE = ?";
	
	/**
	 * Despite its name, this looks rows up by ERO_TARGET_CELL, so the "name" passed to
	 * searchRouterData is a target cell value.
	 */
	private static String SQL_SELECT_ROUTER_BY_NAME = "select ERO_ID, ERO_TARGET_CELL, ERO_HOP_NAME, ERO_ORCHESTRA_NODE, ERO_ENV_CONF" +
			" from ORC_ESB_ROUTER where ERO_ORCHESTRA_NODE = ? and ERO_TARGET_CELL = ?";
	
	private static String SQL_SELECT_ROUTER_BY_ID = "select ERO_ID, ERO_TARGET_CELL, ERO_HOP_NAME, ERO_ORCHESTRA_NODE, ERO_ENV_CONF" +
			" from ORC_ESB_ROUTER where ERO_ORCHESTRA_NODE = ? and ERO_ID = ?";
	
	/**
	 * As with cells, the router delete has no node filter.
	 */
	private static String SQL_DELETE_ROUTER = "delete from ORC_ESB_ROUTER where ERO_ID = ?";
	
	private static String SQL_INSERT_ROUTER = "insert into ORC_ESB_ROUTER(ERO_ID, ERO_TARGET_CELL, ERO_HOP_NAME, ERO_ORCHESTRA_NODE, ERO_ENV_CONF)" +
            " values(?,?,?,?,?)";
	
	
	/**
	 * Router counterpart of the environment-entry cell delete, used in the same transaction.
	 */
	private static String SQL_DELETE_ROUTER_ENV_CONF = "delete from ORC_ESB_ROUTER where ERO_ORCHESTRA_NODE = ? and ERO_ENV_CONF = ?";

	/**
	 * Removes this node's environment-flagged cells and routers under one newly created context.
	 * It commits only after both deletes succeed, and on an SQLException rolls both back together.
	 * If nothing matches, both deletes affect zero rows and the commit still happens.
	 */
	@Override
	public void removeLocalImageOfEnvironmentSetting() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		Connection conn = null;
		PreparedStatement statement = null;
		PreparedStatement statementRoute = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_DELETE_TCP_CELL_ENV_CONF);
			statement.setString(1, BaseNodeData.getNodeId());
			// true selects the environment-entry rows, matching what saveTcpCellData writes for
			// isEnvironmentEntry() == true.
			statement.setBoolean(2, true);
			statement.executeUpdate();
			
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statementRoute = conn.prepareStatement(SQL_DELETE_ROUTER_ENV_CONF);
			statementRoute.setString(1, BaseNodeData.getNodeId());
			statementRoute.setBoolean(2, true);
			statementRoute.executeUpdate();
			// The single commit covers both the cell and the router delete.
			handle.commit();
			
		}catch(SQLException sql){
			handle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
			
		} finally {
			// Both statements are closed before the handle, so they are released while the context
			// that owns the connection is still open.
			ResourceHelper.close(statement);
			ResourceHelper.close(statementRoute);
			handle.close();
		}
	}
	
	
	/**
	 * Returns every TCP cell of the current node, mapped row by row into new TcpCellData objects.
	 * When the node has no cells the list is empty, never null.
	 */
	@Override
	public List<TcpCellData> getLocalTcpCellData() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		List<TcpCellData> result = new ArrayList<>();
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_SELECT_ALL_TCP_CELL);
			statement.setString(1, BaseNodeData.getNodeId());
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				TcpCellData tmp = new TcpCellData();
				tmp.setIdentifier(resultSet.getString(1));
				tmp.setOwningNode(resultSet.getString(2));
				tmp.setCellName(resultSet.getString(3));
				tmp.setTcpEndpoint(resultSet.getString(4));
				tmp.setPassword(resultSet.getString(5));
				// Per JDBC, getInt yields 0 for a NULL port and getBoolean yields false for NULL
				// flags, so missing values arrive as 0 and false, not as errors.
				tmp.setPort(resultSet.getInt(6));
				tmp.setIngoing(resultSet.getBoolean(7));
				tmp.setNodeName(resultSet.getString(8));
				tmp.setEnvironmentEntry(resultSet.getBoolean(9));
				result.add(tmp);
			}
			// The select only reads, but the commit still ends the transaction of the context
			// created at the start before the handle is closed.
			handle.commit();
		
			
		}catch(SQLException sql){
			handle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
			
		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
			handle.close();
		}
		
		return result;
	}

	/**
	 * Same mapping as the local variant, but the query has no parameter, so cells of every node
	 * are listed.
	 */
	@Override
	public List<TcpCellData> getGlobalTcpCellData() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		List<TcpCellData> result = new ArrayList<>();
		
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_SELECT_ALL_TCP_CELL_GLOBAL);
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				TcpCellData tmp = new TcpCellData();
				tmp.setIdentifier(resultSet.getString(1));
				tmp.setOwningNode(resultSet.getString(2));
				tmp.setCellName(resultSet.getString(3));
				tmp.setTcpEndpoint(resultSet.getString(4));
				tmp.setPassword(resultSet.getString(5));
				tmp.setPort(resultSet.getInt(6));
				tmp.setIngoing(resultSet.getBoolean(7));
				tmp.setNodeName(resultSet.getString(8));
				tmp.setEnvironmentEntry(resultSet.getBoolean(9));
				result.add(tmp);
			}
			handle.commit();
		
			
		}catch(SQLException sql){
			handle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
			
		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
			handle.close();
		}
		
		return result;
	}

	/**
	 * When isIdentifier is true, cellName is compared with ETC_CELL_ID; otherwise it is compared
	 * with ETC_CELLNAME. Either way the row must also belong to the current node. For example,
	 * with node "N1", searchTcpCellData("north", false) returns the first row where
	 * ETC_ORCHESTRA_NODE = "N1" and ETC_CELLNAME = "north", or null if there is none. This method
	 * creates no context, so it reads through the connection of whatever context the caller has.
	 */
	@Override
	public TcpCellData searchTcpCellData(String cellName,boolean isIdentifier) throws EpiBaseException {

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			TcpCellData tmp = null;
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(isIdentifier ? SQL_SELECT_ALL_TCP_CELL_BY_ID :SQL_SELECT_ALL_TCP_CELL_BY_NAME);
			statement.setString(1, BaseNodeData.getNodeId());
			statement.setString(2, cellName);
			resultSet = statement.executeQuery();
			// Only the first matching row is used. Any further rows with the same name are
			// ignored.
			if(resultSet.next()){
				tmp = new TcpCellData();
				tmp.setIdentifier(resultSet.getString(1));
				tmp.setOwningNode(resultSet.getString(2));
				tmp.setCellName(resultSet.getString(3));
				tmp.setTcpEndpoint(resultSet.getString(4));
				tmp.setPassword(resultSet.getString(5));
				tmp.setPort(resultSet.getInt(6));
				tmp.setIngoing(resultSet.getBoolean(7));
				tmp.setNodeName(resultSet.getString(8));
				tmp.setEnvironmentEntry(resultSet.getBoolean(9));
				return tmp;
			} 
			return null;
		}catch(SQLException sql){
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
			
		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
		}
		
	}

	/**
	 * Saves a cell by insert. When the entry already has an identifier, the old row with that id
	 * is deleted first, which turns the insert into a replace. Any owning node set on the entry is
	 * ignored, because the current node id is always written.
	 */
	@Override
	public void saveTcpCellData(TcpCellData entry) throws EpiBaseException {
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_INSERT_TCP_CELL);
			// New entries get an identifier from the identity service's "SEQUENCE" strategy for
			// key "CELLID" with "V". It is written back into the entry, so the caller sees the
			// assigned id after the call.
			if(entry.getIdentifier() == null){
				IdentityService srv =  ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
				IdentifierStrategy identStrategy = srv.getStrategy("SEQUENCE");
				entry.setIdentifier(identStrategy.getStringIdentifier("CELLID", "V"));
			} else {
				// removeTcpCellData opens no context, so this delete runs under the context
				// created above and is committed or rolled back together with the insert.
				removeTcpCellData(entry.getIdentifier());
			}
			statement.setString(1, entry.getIdentifier());
			statement.setString(2, BaseNodeData.getNodeId());
			statement.setString(3, entry.getCellName());
			statement.setString(4, entry.getTcpEndpoint());
			statement.setString(5, entry.getPassword());
			statement.setInt   (6, entry.getPort());
			statement.setBoolean(7, entry.isIngoing());
			statement.setString(8, entry.getNodeName());
			statement.setBoolean(9, entry.isEnvironmentEntry());
			statement.executeUpdate();
			// The commit is reached only after the insert succeeds. On an SQLException the
			// rollback also restores the row deleted for the replace. Exceptions from the identity
			// service are not SQLExceptions, so they skip the rollback call and only reach the
			// finally block.
			contextHandle.commit();
		} catch(SQLException sql){
			contextHandle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
			
		}finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
			contextHandle.close();
		}
		
	}

	/**
	 * Deletes the cell with this identifier, of any node. It neither creates nor commits a
	 * context, so the caller's context decides whether the delete persists. An unknown id simply
	 * deletes nothing.
	 */
	@Override
	public void removeTcpCellData(String cellID) throws EpiBaseException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_DELETE_TCP_CELL);
			statement.setString(1, cellID);
			statement.executeUpdate();
		} catch(SQLException sql){
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
			
		}finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
		}

	}

	/**
	 * Lists the current node's routers in the same way getLocalTcpCellData lists cells. The result
	 * is an empty list, not null, when there are no rows.
	 */
	@Override
	public List<CellRouterData> getLocalRouterData() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		List<CellRouterData> result = new ArrayList<>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_SELECT_ALL_ROUTER);
			statement.setString(1, BaseNodeData.getNodeId());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				CellRouterData tmp = new CellRouterData();
				tmp.setRouterId(resultSet.getString(1));
				tmp.setTargetCell(resultSet.getString(2));
				tmp.setHopName(resultSet.getString(3));
				tmp.setOrchestraNode(resultSet.getString(4));
				tmp.setEnvironmentEntry(resultSet.getBoolean(5));
				result.add(tmp);
			}
			handle.commit();

		} catch (SQLException sql) {
			handle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"), sql,
					true);

		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
			handle.close();
		}

		return result;

	}

	/**
	 * Lists routers of every node. The query takes no parameter.
	 */
	@Override
	public List<CellRouterData> getGlobalRouterData() throws EpiBaseException {
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		List<CellRouterData> result = new ArrayList<>();

		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_SELECT_ALL_ROUTER_GLOBAL);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				CellRouterData tmp = new CellRouterData();
				tmp.setRouterId(resultSet.getString(1));
				tmp.setTargetCell(resultSet.getString(2));
				tmp.setHopName(resultSet.getString(3));
				tmp.setOrchestraNode(resultSet.getString(4));
				tmp.setEnvironmentEntry(resultSet.getBoolean(5));
				result.add(tmp);
			}
			handle.commit();

		} catch (SQLException sql) {
			handle.rollback();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"), sql,
					true);

		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
			handle.close();
		}

		return result;

	}

	/**
	 * When isIdentifier is true, cellName is matched against ERO_ID; otherwise against
	 * ERO_TARGET_CELL. Both queries also filter by the current node, and only the first match is
	 * returned, or null if none.
	 */
	@Override
	public CellRouterData searchRouterData(String cellName, boolean isIdentifier)
			throws EpiBaseException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			CellRouterData tmp = null;
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(isIdentifier ? SQL_SELECT_ROUTER_BY_ID : SQL_SELECT_ROUTER_BY_NAME);
			statement.setString(1, BaseNodeData.getNodeId());
			statement.setString(2, cellName);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				tmp = new CellRouterData();
				tmp.setRouterId(resultSet.getString(1));
				tmp.setTargetCell(resultSet.getString(2));
				tmp.setHopName(resultSet.getString(3));
				// The orchestra node is taken from BaseNodeData rather than column 4. The query
				// already requires the two to be equal, so the value is the same.
				tmp.setOrchestraNode(BaseNodeData.getNodeId());
				tmp.setEnvironmentEntry(resultSet.getBoolean(5));
				return tmp;
			}
			return null;
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"), sql,
					true);

		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
		}

	}

	/**
	 * Replaces or inserts a router entry, like saveTcpCellData, but without creating, committing
	 * or rolling back a context. The delete and insert therefore only persist through a commit in
	 * the caller's context.
	 */
	@Override
	public void saveRouterEntry(CellRouterData routerData)
			throws EpiBaseException {
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
			statement = conn.prepareStatement(SQL_INSERT_ROUTER);
			// A missing id is generated from the "SEQUENCE" strategy with key "ROUTERID" and
			// "ROUTER", and stored back into routerData.
			if (routerData.getRouterId() == null) {
				IdentityService srv = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
				IdentifierStrategy identStrategy = srv.getStrategy("SEQUENCE");
				routerData.setRouterId(identStrategy.getStringIdentifier("ROUTERID", "ROUTER"));
			} else {
				// An existing id first removes the stored row, so saving twice with the same id
				// leaves one row, not two.
				removeRouterEntry(routerData.getRouterId());
			}
			statement.setString(1, routerData.getRouterId());
			statement.setString(2, routerData.getTargetCell());
			statement.setString(3, routerData.getHopName());
			// ERO_ORCHESTRA_NODE always receives the current node id, whatever
			// routerData.getOrchestraNode() holds.
			statement.setString(4, BaseNodeData.getNodeId());
			statement.setBoolean(5, routerData.isEnvironmentEntry());
			statement.executeUpdate();
		} catch (SQLException sql) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"), sql,
					true);

		} finally {
			ResourceHelper.close(resultSet);
			ResourceHelper.close(statement);
		}
		
	}

	/**
	 * Deletes the router row with this ERO_ID, regardless of node. The parameter is a router id
	 * despite its name. No commit happens here; the caller's context governs it.
	 */
	@Override
	public void removeRouterEntry (String cellID) throws EpiBaseException {

		        Connection conn = null;
				PreparedStatement statement = null;
				ResultSet resultSet = null;
				try {
					conn = RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
					statement = conn.prepareStatement(SQL_DELETE_ROUTER);
					statement.setString(1, cellID);
					statement.executeUpdate();
				} catch(SQLException sql){
					throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_kpi_record"),sql, true);
					
				}finally {
					ResourceHelper.close(resultSet);
					ResourceHelper.close(statement);
				}

			}

	
}

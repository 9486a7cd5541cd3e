/*
 * Implements CellPersistence without storing anything. Every list getter and every search returns
 * null rather than an empty list or an entry, and every save and remove call returns without
 * effect, so callers must handle null results.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;

import java.util.List;

public class CellPersistenceDummy implements CellPersistence {
	
	@Override
	public List<TcpCellData> getLocalTcpCellData() {
		return null;
	}

	@Override
	public List<TcpCellData> getGlobalTcpCellData() {
		return null;
	}

	@Override
	public TcpCellData searchTcpCellData(final String cellName,final boolean isIdentifier) {
		return null;
	}

	@Override
	public void saveTcpCellData(final TcpCellData entry) {
	}

	@Override
	public void removeTcpCellData(final String cellName) {
	}

	@Override
	public List<CellRouterData> getLocalRouterData() {
		return null;
	}

	@Override
	public List<CellRouterData> getGlobalRouterData() {
		return null;
	}

	@Override
	public CellRouterData searchRouterData(final String cellName,final boolean isIdentifier) {
		return null;
	}

	@Override
	public void saveRouterEntry(final CellRouterData routerData) {
	}

	@Override
	public void removeRouterEntry(final String cellName) {
	}
	
	/**
	 * This is declared to throw EpiBaseException but never does.
	 */
	@Override
	public void removeLocalImageOfEnvironmentSetting() throws EpiBaseException {
	}

}

/*
 * Declares storage operations for two record kinds, TCP cell data and cell router data, each
 * addressed by a cell id; each kind has local and global listing, a lookup with an onlyLocal flag,
 * save and removal, and every operation reports failure through EpiBaseException.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;

import java.util.List;

public interface CellPersistence
{
  void removeLocalImageOfEnvironmentSetting() throws EpiBaseException;
  
  List<TcpCellData> getLocalTcpCellData() throws EpiBaseException;
  List<TcpCellData> getGlobalTcpCellData() throws EpiBaseException;
  TcpCellData searchTcpCellData(String cellId, boolean onlyLocal) throws EpiBaseException;
  void saveTcpCellData(TcpCellData cellData) throws EpiBaseException;
  
  void removeTcpCellData(String cellId) throws EpiBaseException;;
  
  /**
   * Router entries take the same set of operations as the TCP cell data above, again keyed by cell
   * id.
   */
  List<CellRouterData> getLocalRouterData() throws EpiBaseException;
  List<CellRouterData> getGlobalRouterData() throws EpiBaseException;
  CellRouterData searchRouterData(String cellId, boolean onlyLocal) throws EpiBaseException;
  void saveRouterEntry(CellRouterData cellRouterData) throws EpiBaseException;
  
  void removeRouterEntry(String cellId) throws EpiBaseException;
}

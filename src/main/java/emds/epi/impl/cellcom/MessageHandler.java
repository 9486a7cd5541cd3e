/*
 * Callback contract for processing one CellMessage, which may fail with EpiBaseException or
 * IOException.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cellcom.CellMessage;

import java.io.IOException;

public interface MessageHandler {

	public void handleMessage(CellMessage message) throws EpiBaseException, IOException;
	
}

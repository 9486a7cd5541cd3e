/*
 * Suspends cell message delivery for the duration of a server action: it asks the cell
 * communication service to suspend, registers a transaction member that resumes delivery with the
 * returned token on close, then polls until the service reports delivery as suspended.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellCommunicationService;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Intializes the suspend of cell member processing. It will register 
 * a transaction adapter, that will resume delivery after transaction
 * 
 *
 */
public class CellSuspendListener implements ServerActionListener {
	
	private static Logger logger = Logger.getLogger("emds.runtime");
	
	static final int WAIT_SECOND = 1;
	
	static final int RETRY = 15;
	
    public void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager) throws EpiBaseException {
        final CellCommunicationService cellCommService = ServiceRegistry.getServiceInstance("CellCommunicationService", CellCommunicationService.class);
        if (cellCommService == null) return;
        final String token = cellCommService.suspendDelivery();
        
        // Resuming in close ties the suspend to the transaction's end whatever its outcome; the
        // token pairs this resume with this suspend.
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
        	
			@Override
			public void close() {
				cellCommService.resumeDelivery(token);
			}
			
		});

        // With RETRY 15 and WAIT_SECOND 1, polling waits at most about 15 seconds; an interrupt
        // only cuts one sleep short.
        int retryCount = RETRY;
    	while(!cellCommService.isDeliverySuspended() && retryCount > 0) {
    		retryCount--;
    		logger.info("cell activity waiting for suspend: " + retryCount);
    		try {
				Thread.sleep(1000L * WAIT_SECOND);
			} catch (InterruptedException e) {}    		
    	}

    	// A timeout only logs a warning; the server action still goes ahead.
    	if (!cellCommService.isDeliverySuspended()) {
    		logger.warning("Cell activity was not suspended within " + (RETRY * WAIT_SECOND) + " seconds");
    	}
    }

}

package emds.epi.impl.cellcom;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.util.EventHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This worker executes messages from remote peers, taking the work items
 * from the cell communication service.
 * 
 *
 */
public class CellWorker extends Thread {

	private static final Logger logger = Logger.getLogger("emds.runtime");
	
	private CellCommunicationServiceImpl cellServiceBase;
	
	private volatile boolean running = false;
	
	/**
	 * Volatile because the parent service writes and reads it from other threads during its
	 * suspend procedure.
	 */
	private volatile boolean isSupsended = false;

	/**
	 * Constructs worker connected a specific cell base.
	 * 
	 * @param cellServiceBase
	 */
	public CellWorker(CellCommunicationServiceImpl cellServiceBase) {
		this.cellServiceBase = cellServiceBase;
	}

	/**
	 * Stops the worker
	 */
	public void shutdown() {
		// running is cleared before the interrupt, so the loop ends and any failure caused by the
		// interrupt is not reported.
		running = false;
		interrupt();
	}

	/**
	 * Executing thread
	 */
	@Override
	public void run() {
		
		setName(getClass().getCanonicalName());
		// Looked up once per thread start. The same client publishes every error of this worker.
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();
		
		running = true;
		while(running) {

			CellWorkEntry cellWork = null;
			try {
				// An interrupt while waiting leaves cellWork null, and the loop then re-checks
				// running.
				cellWork = cellServiceBase.getNextCellMessage(this);
			} catch (InterruptedException e) {}
			
			if (cellWork != null) {
				try {
					cellWork.process();
				} catch (Throwable e) {
					if (running) {
	                  	logger.log(Level.SEVERE, "Failure during cell communication", e);
	                   	SystemEvent tokenEvent = new SystemEvent(
               				EventType.ERROR,
               				EventSource.CELL_COMMUNICATION,
               				EventActionCell.CELL_PROCESSING,
               				"Error during processing of cell message",
               				null,
               				EventHelper.createFromThrowable("cell communication", e));
                   		eventClient.publishEventEnforced(tokenEvent);
					}
				}
			}
		}
	}

	/**
	 * Sets the suspend indicator of this worker
	 * 
	 * @param flag
	 */
	public void setSuspendFlag(boolean flag) {
		isSupsended = flag;
	}
	
	/**
	 * Returns information about suspend indicator to parent for 
	 * suspend procedure
	 *  
	 * @return
	 */
	public boolean isSuspended() {
		return isSupsended;
	}
}

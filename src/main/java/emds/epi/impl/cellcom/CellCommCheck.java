/*
 * Runs communication checks on a background thread: each pass waits on a request queue for up to
 * the service's keep-alive period, then has the service check its channels and update that period.
 * A queued request only ends the wait early, since a timed-out wait also leads to a check. No
 * checks run until startCellCheck starts the thread, and stopCellCheck ends its loop.
 */
package emds.epi.impl.cellcom;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CellCommCheck {
    private static Logger                logger         = Logger.getLogger("emds.runtime");
    private CellCommunicationCheckThread commThread;
    private CellCommunicationServiceImpl serviceImpl;
    private LinkedBlockingQueue<String>  pendingChecks  = new LinkedBlockingQueue<>();

    public CellCommCheck(CellCommunicationServiceImpl serviceImpl){
        this.serviceImpl = serviceImpl;
    }

    public void aquireCommunicationCheck(){
        // The string's text is never read. Each queued element wakes one pass, so three calls in a
        // row give three checks back to back with no wait between them.
        pendingChecks.add("check " + System.currentTimeMillis());
    }




    private class CellCommunicationCheckThread extends Thread{
        private boolean running = true;
        
        public void stopProcessing(){
            running = false;
            interrupt();
        }
        
        public void run(){
            setName(this.getClass().getCanonicalName());
            logger.log(Level.FINER,"Staring processing for cell master");

            while(running){
                try {
                    // The polled value is discarded, so an element and a timeout both lead to the
                    // same check. The period is read again on every pass, after the previous pass
                    // has called updateKeepAlivePeriod.
                    pendingChecks.poll(serviceImpl.getKeepAlivePeriodMillis(),TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    continue; // stopped: the loop ends without a further check
                }
                serviceImpl.checkCommunicationChannels();
                serviceImpl.updateKeepAlivePeriod();
            }
        }
    }
    
    public void startCellCheck(){
        commThread = new CellCommunicationCheckThread();
        commThread.start();
    }
    
    public void stopCellCheck(){
        if(commThread != null){
            // Dropping the reference lets a later startCellCheck create a new thread.
            commThread.stopProcessing();
            commThread = null;
        }
    }


}

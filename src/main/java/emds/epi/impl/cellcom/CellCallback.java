/*
 * Holds a CellMessage plus a flag that a caller raises to mark notification.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.server.cellcom.CellMessage;

public class CellCallback {
    private boolean isNotified  = false;
    /**
     * Stays null until setMessage is called.
     */
    private CellMessage message = null;
    public boolean isNotified(){
        return isNotified;
    }
    /**
     * Sets the flag only; no method clears it.
     */
    public void setNotified(){
        isNotified = true;
    }
    public CellMessage getMessage(){
        return message;
    }
    public void setMessage(CellMessage msg){
        message = msg;
    }
}

/*
 * Groups cell nodes under one cell name, hands out node connections in round-robin order, and
 * tracks connection states. getConnection and getCellNode take their start index from
 * getNextValidNodeIndex. checkCellState runs checkCommunicationCellNode on every node, then
 * combines the node states through getConnectionState. cellState keeps the last state per node
 * unique name and the combined state under the cell name, and an event is published whenever a
 * stored value changes. remove registers a rollback that adds the node back.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.Cell;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.CellStateChange;
import emds.epi.decl.server.cellcom.NodeConnection;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellImpl implements Cell
{
  private static final Logger logger = LoggerFactory.getLogger(CellImpl.class);

  private void debug(String text)
  {
    logger.debug(text);
  }

  private String cellName;
  private String cellIdentifier;
  /**
   * Kept in step with nodeMap by addCellNode and remove; adding a second node with the same name
   * keeps both in this list but only the later one in the map.
   */
  private List<CellNode> nodes = new ArrayList<CellNode>();
  private Map<String, CellNode> nodeMap  = new HashMap<String, CellNode>();
  private Map<String, Integer> cellState = new ConcurrentHashMap<String, Integer>();

  /**
   * Stays within 0 to size-1 after each call, so the next call starts one node further on.
   */
  private int roundRobinCounter = 0;

  public CellImpl(String cellName)
  {
    this.cellName = cellName;
  }

  public synchronized int getNextValidNodeIndex()
  {
    // the node list may have shrunk since the last call, down to no node
    if (this.nodes.isEmpty())
      return -1;
    // The modulo also covers a list that has shrunk; with counter 5 and 3 nodes this returns 2 and
    // resets the counter to 0.
    int result = this.roundRobinCounter % this.nodes.size();
    this.roundRobinCounter = (result + 1) % this.nodes.size();
    
    return result;
  }

  public void addCellNode(CellNode node)
  {
    this.nodes.add(node);
    this.nodeMap.put(node.getNodeName(), node);
  }

  public NodeConnection getConnection()
  {
    NodeConnection connection = null;

    // On an empty list i is -1 and s is 0, so the loop is skipped and null is returned.
    int i = getNextValidNodeIndex();
    int s = this.nodes.size();
    
    debug("Starting connection check: " + i);
    
    // Tries each node at most once, wrapping around the list; with 3 nodes and a start of 2 the
    // order is 2, 0, 1.
    while (s > 0) 
    {
      try
      {
        connection = this.nodes.get(i).getCellConnection();

        if (connection != null)
        {
          StackTraceElement[] trace = Thread.currentThread().getStackTrace();
          // Logs the calling frames from the outermost one down to index 1.
          for (int j = (trace.length-1); j > 0; j--)
          {
            debug(trace[j].getClassName()+"."+trace[j].getMethodName()+trace[j].getLineNumber());
          }
          
          debug("  returning connection : " + i);
          return connection;
        }
      }
      catch (TechnicalException e)
      {
        // A failing node is only logged, and the loop moves on to the next one.
        LogHelper.logError("failed to get cell connection", e);
      }

      i = (i+1) % this.nodes.size();
      s--;
    }
    
    return null;
  }

  public NodeConnection getConnectionForNode(String cellNode) throws TechnicalException
  {
    CellNode node = this.nodeMap.get(cellNode);
    
    if (node == null)
      return null;
    
    // Unlike getConnection, a TechnicalException from the node reaches the caller here, and no
    // other node is tried.
    return node.getCellConnection();
  }

  public CellNode getCellNode()
  {
    int index = getNextValidNodeIndex();
    return index < 0 ? null : this.nodes.get(index);
  }

  public CellNode getCellNode(String nodeName)
  {
    return this.nodeMap.get(nodeName);
  }

  public String getCellId()
  {
    return cellIdentifier;
  }

  public String getCellName()
  {
    return cellName;
  }

  public int getStoredConnectionState()
  {
    if (this.cellState.containsKey(getCellName()))
      return this.cellState.get(getCellName()).intValue();
    else
      return 65535;

  }

  /**
   * Any node reporting 1 makes the result 1 at once. Otherwise any -1 gives -1, and else 0, which
   * also covers no nodes; with states 0, -1, 0 the result is -1.
   */
  public int getConnectionState()
  {
    int connections_not_existing_count = 0;

    int result;

    for (CellNode node : this.nodes)
    {
      switch (node.getConnectionState())
      {
      case 0:

        debug("Retreiving connection state of node" + node + " NODE_STATE_UNKNOWN ");
        break;

      case -1:

        debug("Retreiving connection state of node" + node + " NODE_IS_NOT_CONNECTED ");
        connections_not_existing_count++;
        break;

      case 1:

        debug("Retreiving connection state of node" + node + " CELL_IS_CONNECTED ");
        return 1;
      }
    }

    if (connections_not_existing_count > 0)
    {
      result = -1;

      debug("Retreiving connection state " + this + " CELL_IS_NOT_CONNECTED ");
    }
    else
    {
      result = 0;
      
      debug("Retreiving connection state " + this + " CELL_STATE_UNKNOWN ");
    }

    return result;
  }

  public void stopCellService()
  {
    for (CellNode node : this.nodes)
    {
      node.stopCellService();
    }
  }

  public void startCellService()
  {
    for (CellNode node : this.nodes)
    {
      node.startCellService();
    }
  }

  public void remove(CellNode cellNode)
  {
    final CellNode toRemove = this.nodeMap.remove(cellNode.getNodeName());
    if (toRemove != null)
    {
      // Removes the same instance that the map held under this name.
      this.nodes.remove(toRemove);

      RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
      {
        @Override
        public void rollback()
        {
          // A rollback appends the node at the end of the list, so its round-robin position may
          // change.
          CellImpl.this.addCellNode(toRemove);
        }
      });
    }
  }

  public List<CellNode> getCellNodes()
  {
    // Returns the internal list itself, so changes made through it bypass nodeMap.
    return this.nodes;
  }

  public int checkCommunicationCellNode(CellNode cellNode, long keepAliveTimeout)
  {
    logger.info("--> Checking cellNode: {}", cellNode.getUniqueName());
        
    // Runs before the state is read, so newState reflects this check.
    cellNode.checkCellCommunication(keepAliveTimeout);

    int newState = cellNode.getConnectionState();

    // For a node that was never checked, its first state differs from this value unless that state
    // is itself 65535, so an event is published.
    int oldState = 65535;
    if (this.cellState.containsKey(cellNode.getUniqueName()))
      oldState = this.cellState.get(cellNode.getUniqueName()).intValue();

    if (oldState != newState)
    {
      // publish state changed event
      EventService eventService = ServiceRegistry.getServiceInstance("EventEngine",EventService.class);
      EventClient eventClient = eventService.getEventClient();
      SystemEvent tokenEvent = new SystemEvent(EventType.INFO, EventSource.CELL_COMMUNICATION, EventActionCell.CELL_PROCESSING, "State of connection to CellNode [" + cellNode.getUniqueName()
          + "] changed from: " + CellHelper.encodeCellState(oldState) + " to " + CellHelper.encodeCellState(newState), null, null);
      eventClient.publishEventEnforced(tokenEvent);
    }

    // Stored after the comparison, so the next check compares against this value.
    this.cellState.put(cellNode.getUniqueName(), Integer.valueOf(newState));

    return (newState);
  }

  public CellStateChange checkCellState(long keepAliveTimeout)
  {
    // Read before the nodes are checked, so this is the combined state from the previous run.
    int cellStateBefore = this.getStoredConnectionState();

    for (CellNode cellNode : this.getCellNodes())
    {
    	this.checkCommunicationCellNode(cellNode, keepAliveTimeout);
    }

    int cellStateAfter = this.getConnectionState();
    // Stored under the cell name, so the next call's getStoredConnectionState returns it.
    this.cellState.put(this.getCellName(), Integer.valueOf(cellStateAfter));

    logger.info("--> CellNode state for  {} changed from {} to {}",this.getCellName(), cellStateBefore, cellStateAfter);

    if (cellStateAfter != cellStateBefore)
    {
      // publish state changed event
      EventService eventService = ServiceRegistry.getServiceInstance("EventEngine",EventService.class);
      EventClient eventClient = eventService.getEventClient();
      SystemEvent tokenEvent = new SystemEvent(EventType.INFO, EventSource.CELL_COMMUNICATION, EventActionCell.CELL_PROCESSING, "State of cell [" + this.getCellName()
          + "] changed from: " + CellHelper.encodeCellState(cellStateBefore) + " to " + CellHelper.encodeCellState(cellStateAfter), null, null);
      eventClient.publishEventEnforced(tokenEvent);
    }

    // Gives the caller both values, so it can tell whether the combined state changed.
    return (new CellStateChange(cellStateBefore, cellStateAfter));
  }

  @Override
  public String toString()
  {
    return this.cellName;
  }
}

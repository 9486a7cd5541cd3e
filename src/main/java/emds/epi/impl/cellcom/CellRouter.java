package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.cellcom.CellCommunicationService;
import emds.epi.decl.server.cellcom.CellMessage;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the routing behavior of an peer. It holds information about 
 * the configured peer connections and routes incoming messages to the next 
 * peer in the chain.
 * 
 *
 */
public class CellRouter {
    
    /**
     * Names of the child element and attributes read by loadConfiguration.
     */
    private static final String REMOTE_PEER = "remote_peer";
    private static final String PEER_NAME = "name";
    private static final String REACHABLEBY = "reachableby";
    private static final String HOPCOUNT = "hopcount";
    
    /**
     * maps a target cell name to the name of the hop cell
     * by which it is reachable
     */
    private Map<String, String> routerMap = new ConcurrentHashMap<String, String>();
    
    /**
     * numbers of hops the message is allowed to do between cells 
     */
    private int hopCount = 5;
    
    /**
     * The parent cell service - if defined
     */
    private CellCommunicationService cellCommService = null;
    
    
    /**
     * Create router instance
     * @param cellCommService
     */
    public CellRouter(CellCommunicationService cellCommService) {
        this.cellCommService = cellCommService;
    }
    
    /**
     * Configure the routing rules of the cell from the given
     * configuration element
     * 
     * @param configurationElement
     * @throws ConfigurationException
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws ConfigurationException {
        
        // The hopcount attribute must be present and numeric. Otherwise Integer.parseInt throws
        // NumberFormatException, not ConfigurationException.
        hopCount = Integer.parseInt(configurationElement
                .getAttribute(HOPCOUNT));
        
        for (ConfigurationElement remote_peer : configurationElement
                .getChildElements(REMOTE_PEER)) {
            
            // Each entry is validated before it is stored. An invalid entry stops loading, but
            // entries stored before it stay in the map.
            checkRouter(remote_peer.getAttribute(PEER_NAME), remote_peer
                    .getAttribute(REACHABLEBY));
            
            // A later entry with the same peer name replaces the earlier one.
            routerMap.put(remote_peer.getAttribute(PEER_NAME), remote_peer
                    .getAttribute(REACHABLEBY));
            
        }
        
    }

    /**
     * The hop cell is what gets checked, not the target, although the error text names the target.
     */
    private void checkRouter(String name, String hop) throws ConfigurationException {
        CellNode cellNode;
        try {
            cellNode = cellCommService.getCellNodeForCell(hop);
        } catch (TechnicalException e) {
            LogHelper.logError("failed to get cell node", e);
            throw new ConfigurationException(e);
        }
        if (cellNode == null) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.the_outgoing_communication_link_to_cell_[{0}]_doesn't_exist._the_cell_is_not_configured", new Object[] {name}));
        }
    }

    /**
     * returns the set of names of cells that are either directly 
     * connected or route through an peer
     */
    public Collection<String> getPeers() {
        // This is a live view of the map's keys, so later route changes show through it.
        return routerMap.keySet();
    }
    
    /**
     * gives the first peer node to communicate with
     * 
     * @param targetCell -- cell that should be reached
     * @throws TechnicalException 
     */
    public CellNode getHopNode(String targetCell) throws TechnicalException {

        // Fails with TechnicalException when the configured hop is not known to the service. The
        // message names the hop.
        CellNode cell = cellCommService.getCellNodeForCell(routerMap.get(targetCell));
        
        if(cell != null)
            return cell;

        throw new TechnicalException("Target cell couldn't be reaced by "
                + routerMap.get(targetCell), true);
    
    }

    /**
     * Routes incoming message to the next hop
     * @param isRequest
     * @param message
     * @throws EpiBaseException
     * @throws IOException
     */
    public void handleMessage(boolean isRequest, CellMessage message) throws EpiBaseException, IOException {

        // A message whose count equals the limit still passes. With a limit of 5, a message at 5
        // leaves with 6 and is rejected at the next router.
        if(message.getHopCount() > hopCount) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.message_with_id_[{0}]_has_reached_its_maximum_hopcount._message_will_be_discarded.", new Object[]{message.getMessageIdentifier()}), false);
        }

        // The cell name is the part before the first separator. String.split treats the separator
        // as a regular expression.
        String target = message.getTargetNode().split(CellHelper.NAME_SEPERATOR)[0];
        // A configured route takes precedence. getHopNode throws rather than returning null, so
        // the direct lookup below applies only to targets without a route.
        CellNode targetCell = routerMap.containsKey(target) ? getHopNode(target) : null;
        if (targetCell == null) targetCell = cellCommService.getCellNodeForCell(target);
        if (targetCell == null) // cell not found
        	throw new TechnicalException(LocalizedStringRepository.get("exception.no_route_to_host_[{0}],_router_=_[{1}]", new Object[]{message.getTargetNode(), cellCommService.getUniqueLocalCellName()}), false);
        // Only state 1 (connected) lets the message through.
        if (targetCell.getConnectionState() != 1)
        	throw new TechnicalException(LocalizedStringRepository.get("exception.target_cell_not_reachable"), true);
        
        // The count is raised only just before sending, so a rejected message keeps its old count.
        message.setHopCount(message.getHopCount() + 1);
        targetCell.getCellConnection().sendPacket(isRequest, message);        
    }

    /**
     * Adds a new routing rule
     * @param routerData
     * @throws ConfigurationException
     */
    public void addRouterEntry(final CellRouterData routerData) throws ConfigurationException {
        // The route is validated and applied immediately. The transaction member below only undoes
        // it.
        checkRouter(routerData.getTargetCell(), routerData.getHopName());
        final String previousHop = routerMap.put(routerData.getTargetCell(), routerData.getHopName());
        // Outside an active transaction the change is final, with no rollback.
        if (RuntimeContext.isActive()) {
	        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
	            @Override
	            public void close() {
	                // On rollback the previous hop is restored, or the entry is removed if it was
	                // new. A commit changes nothing.
	                if (super.getProtocollState() == ROLLED_BACK && previousHop != null) {
	                    CellRouter.this.routerMap.put(routerData.getTargetCell(), previousHop);
	                } else if (super.getProtocollState() == ROLLED_BACK) {
	                    CellRouter.this.routerMap.remove(routerData.getTargetCell());
	                }
	            }
	        });
        }
    }

    /**
     * Registers its rollback member without the isActive check used in addRouterEntry.
     */
    public void removeRouterEntry(final String cellName) {
        final String hopCell = routerMap.remove(cellName);
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            @Override
            public void close() {
                // Rollback re-adds the removed hop. Removing an unknown name registers a member
                // that does nothing.
                if (super.getProtocollState() == ROLLED_BACK && hopCell != null) {
                    CellRouter.this.routerMap.put(cellName, hopCell);
                }
            }
        });
    }
}

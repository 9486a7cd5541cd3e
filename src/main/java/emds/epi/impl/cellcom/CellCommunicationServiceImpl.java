/*
 * Manages this node's links to peer cells. Configuration groups node entries into one CellImpl per
 * owning cell name, spread over outgoing, ingoing, routed and combined maps. Startup launches a
 * pool of CellWorker threads that pull queued incoming messages through getNextCellMessage, and
 * lookups hand senders a NodeConnection from the combined map. loadConfiguration must run before
 * startup, because it sets poolsize, persistence, commCheck and the connection handlers that
 * startup's transaction callback starts. Runtime changes to TCP nodes and router entries each run
 * in their own RuntimeContext, one at a time through the isChangeActive flag, and undo live
 * service changes on rollback.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.CellHelper;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cellcom.CellCommandHandler;
import emds.epi.decl.server.cellcom.CellCommunicationService;
import emds.epi.decl.server.cellcom.CellMessage;
import emds.epi.decl.server.cellcom.CellNode;
import emds.epi.decl.server.cellcom.CellStateChange;
import emds.epi.decl.server.cellcom.CellStateListener;
import emds.epi.decl.server.cellcom.NodeConnection;
import emds.epi.decl.server.cellcom.monitor.data.CellRouterData;
import emds.epi.decl.server.cellcom.monitor.data.TcpCellData;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.security.TwoWayPassword;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.util.collection.ContextBoundMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellCommunicationServiceImpl extends ManagedServiceBase implements CellCommunicationService{
	private static final Logger				logger					= LoggerFactory.getLogger(CellCommunicationService.class);
	final static String						MASTER_NODE_NAME		= "MASTER.NODE";
	/**
	 * In seconds; times 1000 it gives the 60000 ms fallback used by getKeepAlivePeriodMillis,
	 * getCellSendTimeoutInSecond and the initial cellSendTimeout.
	 */
	final static int						CELL_CHECK_TIME			= 60;
    final static long                       DEFAULT_CELL_SEND_TIMEOUT_SECOND= 60;		//In seconds !
	/**
	 * The queue itself is unbounded; the queueSize limit is applied only by the sleep loop in
	 * executeCellMessage.
	 */
	private BlockingQueue<CellWorkEntry>	work					= new LinkedBlockingQueue<CellWorkEntry>();
	/**
	 * Also serves as the lock for every add, remove and notification loop over the listeners.
	 */
	private List<CellStateListener>			stateListener			= new ArrayList<CellStateListener>();
	private List<CellWorker>				workerPool				= new ArrayList<CellWorker>();
	private CellDispatcher					cellDispatcher			= new CellDispatcher();
	/**
	 * Combined view used by all lookups, keyed by owning cell name. setOperationMode rebuilds it
	 * from the outgoing and ingoing maps, and routed peers are merged in afterwards.
	 */
	private ContextBoundMap<String, CellImpl>		cellPeerMap		= new ContextBoundMap<String, CellImpl>();
	/**
	 * Peers reachable through the cell router, one CellImpl per target cell.
	 */
	private ContextBoundMap<String, CellImpl>		remotePeerMap	= new ContextBoundMap<String, CellImpl>();
	/**
	 * Outgoing (non-ingoing) nodes; clientPeerMap below holds the ingoing ones, as addCellFromData
	 * sorts them.
	 */
	private ContextBoundMap<String, CellImpl>		masterPeerMap		= new ContextBoundMap<String, CellImpl>();
	private ContextBoundMap<String, CellImpl>		clientPeerMap		= new ContextBoundMap<String, CellImpl>();
	private CellCommCheck					commCheck				= null;
	private boolean							masterEnabled			= true;
	private boolean							clientEnabled			= true;
	/**
	 * Filled by loadConfiguration from the public static COMMAND field of each configured message
	 * class.
	 */
	private Map<String, Class<? extends CellMessage>>	cmdToMessage	= new HashMap<String, Class<? extends CellMessage>>();
	/**
	 * Counter for environment peer identifiers; it is incremented once per makeDataFromCommCell
	 * call.
	 */
	private long							envCellIdCtr			= 1;
	private String							localNodeName			= null;
	private String							localCellName			= null;
	private OutgoingConnectionHandler						cellmaster				= null;
	private IngoingConnectionHandler						cellclient				= null;
	private CellRouter						cellrouter				= null;
	private int								poolsize				= 5;
	/**
	 * Read without a lock by producers and workers; written only while holding the allowedResumers
	 * lock.
	 */
	private transient volatile boolean		suspended				= false;
	private int								queueSize				= 500;
	private CellPersistence				persistence;
	/**
	 * Guards configuration changes. It is claimed under synchronized(this) in
	 * checkAndMarkForChange and cleared when that change's context closes.
	 */
	private volatile boolean				isChangeActive			= false;
	private volatile long					cellSendTimeout			= CELL_CHECK_TIME * 1000;
	/**
	 * Stays at -1 until updateKeepAlivePeriod runs; getKeepAlivePeriodMillis substitutes 60000
	 * while it is below 30.
	 */
	private long							keepAlivePeriodMillis	= -1;

	public void addCellStateListener(CellStateListener listener){
		synchronized(stateListener){
			stateListener.add(listener);
		}
	}

	public void removeCellStateListener(CellStateListener listener){
		synchronized(stateListener){
			stateListener.remove(listener);
		}
	}

	/**
	 * Answers with the combined map's key set while either mode is enabled, otherwise with a new
	 * empty set.
	 */
	public Set<String> getCellNodes(){
		if(masterEnabled || clientEnabled){
			return cellPeerMap.keySet();
		}
		return new HashSet<String>();
	}

	/**
	 * Reads the outgoing or ingoing map directly, whatever the enabled flags are.
	 */
	public Set<String> getCellNodes(boolean outgoing){
	    if(outgoing){
	    	return masterPeerMap.keySet();
	    }
	    else{
	    	return clientPeerMap.keySet();
	    }
	}
	
	/**
	 * Blocks the calling thread as back pressure. It sleeps in 500 ms steps while more than
	 * queueSize entries wait, then while delivery is suspended, and ignores interrupts. Example:
	 * with queueSize 500 and 501 entries queued, the caller waits until workers drain the queue to
	 * 500.
	 */
	public void executeCellMessage(CellConnectionBase connection,CellMessage message){
		while(work.size() > queueSize){
			try{
				Thread.sleep(500);
			}
			catch(InterruptedException ie){
				//Ignore
			}
		}
		while(suspended){
			try{
				Thread.sleep(500);
			}
			catch(InterruptedException ie){
				//Ignore
			}
		}
		work.add(new CellWorkEntry(connection, message));
	}

	/**
	 * Goes to the shared dispatcher, which every TcpCommCellNode is initialized with, so a handler
	 * registered here serves messages from all nodes.
	 */
	public void registerHandler(String command,CellCommandHandler handler){
		cellDispatcher.registerHandler(command, handler);
	}

	public void removeHandler(String command){
		cellDispatcher.removeHandler(command);
	}

	public CellCommandHandler getHandler(String command){
		return cellDispatcher.getHandler(command);
	}

	/**
	 * Has no effect when no ingoing section was configured.
	 */
	public void setClientConnectPort(int port){
		if(cellclient != null){
			cellclient.setPort(port);
		}
	}

	/**
	 * Checks each cell against the keep-alive period and passes the resulting change to every
	 * listener. It holds the listener lock, so listener registration waits until all notifications
	 * are done.
	 */
	public void checkCommunicationChannels(){
		for(CellImpl cell:cellPeerMap.values()){
			CellStateChange stateChange	= cell.checkCellState(getKeepAlivePeriodMillis());
			synchronized(stateListener){
				for(CellStateListener listener:stateListener){
					listener.onCellStateEvent(cell, stateChange);
				}
			}
		}
	}

	/**
	 * commCheck is null until loadConfiguration has run.
	 */
	public void requestCheckOfCommunicationChannels(){
		commCheck.aquireCommunicationCheck();
	}

	/**
	 * Stops outgoing cells, then all combined cells, then each handler only if its mode is
	 * enabled.
	 */
	public void releaseService(){
		for(CellImpl cell:masterPeerMap.values()){
			cell.stopCellService();
		}

		for(CellImpl cell:cellPeerMap.values()){
			cell.stopCellService();
		}
		if(masterEnabled && cellmaster != null){
			cellmaster.stopMasterService();
		}
		if(clientEnabled && cellclient != null){
			cellclient.stopCellService();
		}
	}

	//=================== Configuration creation
	private TcpCellData makeDataFromCommCell(TcpCommCellNode cellNode,boolean isFromEnvironment) throws EpiBaseException{
		TcpCellData data=new TcpCellData();
		data.setIdentifier("L/" + BaseNodeData.getNodeId() + "/" + envCellIdCtr++);
		data.setCellName(cellNode.getOwningCell());
		data.setIngoing(cellNode.isIngoing());
		data.setNodeName(cellNode.getNodeName());
		data.setOwningNode(BaseNodeData.getNodeId());
		data.setPassword(cellNode.getPassword().getEncryptedPassword());
		data.setPort(cellNode.getPort());
		data.setTcpEndpoint(cellNode.getEndpoint());
		data.setEnvironmentEntry(isFromEnvironment);
		return data;
	}

	/**
	 * Creates each remotepeer child from its configured class, wires it to the shared dispatcher,
	 * groups it by cell and stores it as an environment entry.
	 */
	private void loadPeers(ContextBoundMap<String, CellImpl> peerMap,ConfigurationElement configurationElement) throws Exception{
		for(ConfigurationElement cellConfig:configurationElement.getChildElements("remotepeer")){
			TcpCommCellNode cellNode=ClassLoaderHelper.loadTypedClassFromConfiguration(cellConfig,TcpCommCellNode.class);
			cellNode.initialize(cellDispatcher);
			append(peerMap,cellNode);
			persistence.saveTcpCellData(makeDataFromCommCell(cellNode,true));
		}
	}

	/**
	 * Creates the CellImpl for a cell on first use, so nodes of the same cell share one group.
	 * Example: nodes n1 and n2 of cell A end up as two nodes under key "A".
	 */
	private void append(ContextBoundMap<String, CellImpl> peerMap,CellNode node){
		String cellName=node.getOwningCell();
		if(!peerMap.contains(cellName)){
			peerMap.put(cellName, new CellImpl(cellName));
		}
		peerMap.get(cellName).addCellNode(node);;
	}

	/**
	 * Adds one CellRemotePeer per router peer cell, all with router id "INTERNAL".
	 */
	private void loadPeers(ContextBoundMap<String, CellImpl> peerMap,CellRouter router) throws Exception{
		for(String cellName:router.getPeers()){
			append(peerMap,new CellRemotePeer("INTERNAL", cellName, router));
		}
	}

	/**
	 * Order matters. Persistence is loaded before the peer loaders save to it, and stored
	 * environment entries are cleared before configuration re-saves them. setOperationMode clears
	 * the combined map, so routed peers are merged only after it.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception{
		MasterdataService masterdataService=ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
		EnvironmentSettingsService environmentSettingsService=ServiceRegistry.getServiceInstance("EnvironmentSettingsService",EnvironmentSettingsService.class);
		localNodeName=masterdataService.getParameterValue("runtime.nodeid");
		localCellName=masterdataService.getParameterValueWithDefault("runtime.cellname", localNodeName);
		// A missing or non-positive value falls back to 500; a non-numeric value makes parseInt
		// throw out of this method.
		queueSize=Integer.parseInt(configurationElement.getAttribute("queuesize", "500"));
		if(queueSize <= 0){
			queueSize=500;
		}
		poolsize=Integer.parseInt(configurationElement.getAttribute("poolsize", "5"));
		if(poolsize <= 0){
			poolsize=5;
		}
		// Persistence handler
		ConfigurationElement persistenceConfig=configurationElement.getChild("persistence");
		persistence=ClassLoaderHelper.loadTypedClassFromConfiguration(persistenceConfig,CellPersistence.class);
		updateKeepAlivePeriod();
		commCheck=new CellCommCheck(this);
		// Read in seconds. Values below 30 become 60, then the result is converted to
		// milliseconds: 45 gives 45000 and 10 gives 60000.
		cellSendTimeout=environmentSettingsService.getLongParameterValueWithDefault("runtime.cell.send.timeout", CellCommunicationServiceImpl.DEFAULT_CELL_SEND_TIMEOUT_SECOND);
		if(cellSendTimeout<30){
			cellSendTimeout=CellCommunicationServiceImpl.DEFAULT_CELL_SEND_TIMEOUT_SECOND;
		}
		// As milliseconds
		cellSendTimeout*=1000;
		logger.debug("runtime.cell.send.timeout"+cellSendTimeout);
		persistence.removeLocalImageOfEnvironmentSetting();
		// Master service
		ConfigurationElement master=configurationElement.getChild("outgoing");
		if(master != null){
			cellmaster=ClassLoaderHelper.loadTypedClassFromConfiguration(master,OutgoingConnectionHandler.class);
			cellmaster.setCellService(this);
			loadPeers(masterPeerMap,master);
		}
		// Client service...
		ConfigurationElement client=configurationElement.getChild("ingoing");
		if(client != null){
			cellclient=ClassLoaderHelper.loadTypedClassFromConfiguration(client,IngoingConnectionHandler.class);
			cellclient.setCellService(this);
			loadPeers(clientPeerMap,client);
		}
		// ==== Now load cell configuration from persistence.
		List<TcpCellData> data=persistence.getLocalTcpCellData();
		if(data != null){
			for(TcpCellData entry:data){
				if(entry.isEnvironmentEntry()){
					continue;
				}
				addCellFromData(entry);
			}			
		}
		// Each mode is enabled exactly when its handler section exists.
		setOperationMode(cellmaster != null, cellclient != null);
		ConfigurationElement router=configurationElement.getChild("router");
		if(router != null){
			cellrouter=new CellRouter(this);
			cellrouter.loadConfiguration(router);
			loadPeers(remotePeerMap,cellrouter);
			List<CellRouterData> routerEntries=persistence.getLocalRouterData();
			if(routerEntries != null){
				for(CellRouterData routerEntry:routerEntries){
					if(routerEntry.isEnvironmentEntry()){
						continue;
					}
					cellrouter.addRouterEntry(routerEntry);
					append(remotePeerMap,new CellRemotePeer(routerEntry.getRouterId(),routerEntry.getTargetCell(),cellrouter));			
				}
			}
			// Routed peers join the combined map only here, after setOperationMode has rebuilt it.
			cellPeerMap.putAll(remotePeerMap);
		}
		registerHandler("COMMAND.PING", new PingHandler());
		//Now load command mapping
		for(ConfigurationElement entry:configurationElement.getChildElements("cellMessage")){
			Class<? extends CellMessage> cellMsgClass=ClassLoaderHelper.loadClass(entry,CellMessage.class);
			try{
				Field cmdField=cellMsgClass.getField("COMMAND");
				String commandName=(String) cmdField.get(null);
				cmdToMessage.put(commandName, cellMsgClass);
			}
			catch(Exception f){
				logger.error("Failed to infer command name for class: {}",entry.getAttribute("class"));
			}
		}
	}

	/**
	 * Creates a fresh instance through the no-arg constructor. An unknown command returns null
	 * instead of throwing; a failed instantiation throws a TechnicalException.
	 */
	public CellMessage createMessageForCommand(String command) throws TechnicalException{
		Class<? extends CellMessage> cellMsgClass=cmdToMessage.get(command);
		if(cellMsgClass != null){
			try{
				return cellMsgClass.newInstance();
			}
			catch(Exception e){
				throw new TechnicalException("Invalid command received. Faild to create message for " + command, false);
			}
		}
		// Not found
		return null;
	}

	/**
	 * Rebuilds the combined map from the outgoing and ingoing maps only, so routed peers are not
	 * re-added here. Ingoing peers are included only when an ingoing handler exists.
	 */
	public void setOperationMode(boolean masterEnabled,boolean clientEnabled){
		this.masterEnabled=masterEnabled;
		this.clientEnabled=clientEnabled;
		cellPeerMap.clear();
		if(this.masterEnabled){
			cellPeerMap.putAll(masterPeerMap);
		}
		if(this.clientEnabled && cellclient != null){
			cellPeerMap.putAll(clientPeerMap);
		}
	}

	
	
	
	//=======================================================================================
	// Service management
	//=======================================================================================
	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException{
		// Workers stop first so no more work is taken, then the checker, cells and handlers.
		// Pending queued messages are discarded at the end.
		super.shutdown(deploymentManager);
		for(CellWorker cellWorker:workerPool){
			cellWorker.shutdown();
		}
		workerPool.clear();
		if(commCheck != null){
			commCheck.stopCellCheck();
		}
		for(CellImpl cell:cellPeerMap.values()){
			cell.stopCellService();
		}
		if(masterEnabled && cellmaster != null){
			cellmaster.stopMasterService();
		}
		if(clientEnabled && cellclient != null){
			cellclient.stopCellService();
		}
		work.clear();
	}

	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException{
		// Reads node and cell names from EnvironmentSettingsService, whereas loadConfiguration
		// read them from MasterdataService. Workers start at once, but cells, handlers and the
		// checker start only in the close callback, when the current RuntimeContext finishes.
		super.startup(deploymentManager);
		workerPool.clear();
		EnvironmentSettingsService masterdataService=ServiceRegistry.<EnvironmentSettingsService>getServiceInstance("EnvironmentSettingsService",EnvironmentSettingsService.class);
		localNodeName=masterdataService.getParameterValue("runtime.nodeid");
		localCellName=masterdataService.getParameterValueWithDefault("runtime.cellname", localNodeName);
		for(int i=0;i < poolsize;i++){
			CellWorker cellWorker=new CellWorker(this);
			workerPool.add(cellWorker);
			cellWorker.start();
		}
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
			public void close(){
				for(CellImpl cell:cellPeerMap.values()){
					cell.startCellService();
				}
				if(masterEnabled && cellmaster != null){
					cellmaster.startMasterService();
				}
				if(clientEnabled && cellclient != null){
					cellclient.startCellService();
				}
				if(commCheck != null){
					commCheck.startCellCheck();
				}
			}
		});
	}

	public boolean isMaster(){
		return masterEnabled;
	}

	/**
	 * True only when a mode is enabled and at least one cell group exists.
	 */
	public boolean isCellSystemActive(){
		if(masterEnabled || clientEnabled){
			return getCellNodes().size() > 0;
		}
		return false;
	}
	
	public String getLocalName(){
		return localNodeName;
	}

	public CellDispatcher getCellDispatcher(){
		return cellDispatcher;
	}

	public CellRouter getCellrouter(){
		return cellrouter;
	}

	/**
	 * Delivery stays suspended while any issued token is still outstanding.
	 */
	private int resumeTokenCounter			= 0;
	private Set<String>	allowedResumers		= new HashSet<String>();

	@Override
	public String suspendDelivery(){
		String token;
		synchronized(allowedResumers){
			if(allowedResumers.size() == 0){
				suspended=true;
			}
			token="TOKEN" + (resumeTokenCounter++);
			allowedResumers.add(token);
		}
		return token;
	}

	@Override
	public void resumeDelivery(String token){
		synchronized(allowedResumers){
			if(!allowedResumers.contains(token)){
				logger.warn("Failed to resume queue. Token {} not registered",token);
				return;
			}
			allowedResumers.remove(token);
			if(allowedResumers.size() == 0){
				suspended=false;
			}
		}
	}

	// Passes the current suspend flag to the worker before handing out work
	public CellWorkEntry getNextCellMessage(CellWorker cellWorker) throws InterruptedException{
		cellWorker.setSuspendFlag(suspended);
		if(suspended){
			Thread.sleep(250);
			return null;
		}
		return work.poll(250, TimeUnit.MILLISECONDS);
	}

	// Returns true -> is suspended
	@Override
	public boolean isDeliverySuspended(){
		for(CellWorker worker:workerPool){
			if(!worker.isSuspended()){
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a TCP node from a stored record and files it by its ingoing flag. It also adds the
	 * node to the combined map directly, whatever the enabled modes are.
	 */
	private CellNode addCellFromData(TcpCellData cellData) throws EpiBaseException{
		TcpCommCellNodeImpl cell=new TcpCommCellNodeImpl();
		cell.initializeAndConfigure(cellDispatcher, cellData);
		if(cellData.isIngoing()){
			append(clientPeerMap, cell);
		}
		else{
			append(masterPeerMap, cell);
		}
		append(cellPeerMap, cell);
		return cell;
	}

	/**
	 * Polls every 250 ms until no other change is active, then claims the flag under the object
	 * lock. The release is registered on the current context, so the caller must have created one
	 * first; the flag is freed on commit and on rollback alike.
	 */
	private void checkAndMarkForChange(){
		while(true){
			synchronized(this){
				if(!isChangeActive){
					isChangeActive=true;		// Lock
					break;
				}
			}
			try{
				Thread.sleep(250);
			}
			catch(InterruptedException e){
			}
		}
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
			public void close(){
				isChangeActive=false;
			}
		});
	}

	@Override
	public void addTcpCellNode(TcpCellData cellData) throws EpiBaseException{
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		checkAndMarkForChange();
		try{
			if(persistence.searchTcpCellData(cellData.getCellName(), false) != null){
				throw new ConfigurationException("Cell with already registered" + cellData.getCellName());
			}
			// isIngoing -> client
			if(cellData.isIngoing() && !clientEnabled){
				// An ingoing entry requires the ingoing (client) side to be enabled.
				throw new ConfigurationException("Ingoing mode is node allowed for this cell service");
			}
			if(!cellData.isIngoing() && !masterEnabled){
				throw new ConfigurationException("Outgoing mode is node allowed for this cell service");
			}
			if(cellData.getPassword() == null || cellData.getPassword().length() == 0){
				throw new ConfigurationException("An empty password is not allowed");
			}
			cellData.setPassword(TwoWayPassword.createFromData(cellData.getPassword()).getEncryptedPassword());		//Encode Password
			persistence.saveTcpCellData(cellData);
			final CellNode cell=addCellFromData(cellData);
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){

				public void rollback(){
					cell.stopCellService();
				}

				@Override
				public void commit() throws EpiBaseException{
					cell.startCellService();
				}
			});
			handle.commit();
		}
		catch(EpiBaseException e){
			handle.rollback();
			throw e;
		}
		finally{
			handle.close();
		}
	}
	
	/**
	 * Removes the node from its cell group and drops the group once it has no nodes left.
	 */
	private void remove(ContextBoundMap<String,CellImpl> peerMap,CellNode cellNode){
		if(peerMap.contains(cellNode.getOwningCell())){
			peerMap.get(cellNode.getOwningCell()).remove(cellNode);
			if(peerMap.get(cellNode.getOwningCell()).getCellNodes().size()==0){
				peerMap.remove(cellNode.getOwningCell());
			}
		}
	}
	
	@Override
	public void removeTcpCellNode(String tcpIdentifier) throws EpiBaseException{
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		checkAndMarkForChange();
		try{
			TcpCellData tcpData=persistence.searchTcpCellData(tcpIdentifier, true);
			if(tcpData == null){
				throw new ConfigurationException("Cell with identifier " + tcpIdentifier + " not found");
			}
			
			persistence.removeTcpCellData(tcpIdentifier);
			// The node is found in the combined map through its unique cell/node name, so this
			// lookup must run before the remove calls below.
			final CellNode cell=getCellNode(CellHelper.makeUniqueCellNodeName(tcpData.getCellName(), tcpData.getNodeName()));
			remove(clientPeerMap, cell);
			remove(masterPeerMap, cell);
			remove(cellPeerMap, cell);
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
				@Override
				public void close(){
					if(getProtocollState() == ROLLED_BACK){
						//Restart the cell
						cell.startCellService();
					}
				}
			});
			cell.stopCellService();
			handle.commit();
		}
		catch(EpiBaseException e){
			handle.rollback();
			throw e;
		}
		finally{
			handle.close();
		}
	}

	/**
	 * Only TCP nodes are reported. Each node's state is the connection state of its whole cell
	 * group, so all nodes of one cell show the same state. The isMaster argument is stored as the
	 * ingoing flag; callers pass true for the ingoing map.
	 */
	private void addToResult(List<TcpCellData> result,boolean isMaster,ContextBoundMap<String, CellImpl> entries) throws EpiBaseException{
		for(CellImpl entry : entries.values()){
			for(CellNode node : entry.getCellNodes()){
				TcpCellData data=new TcpCellData();
				if(node instanceof TcpCommCellNode){
					TcpCommCellNode tcpCell=(TcpCommCellNode) node;
					data.setCellName(tcpCell.getOwningCell());
					data.setIngoing(isMaster);
					data.setNodeName(node.getNodeName());
					data.setPassword(null);
					data.setPort(tcpCell.getPort());
					data.setTcpEndpoint(tcpCell.getEndpoint());
					data.setState(CellHelper.encodeCellState(entry.getConnectionState()));
					data.setPassword(tcpCell.getPassword().getEncryptedPassword());
					data.setOwningNode(BaseNodeData.getNodeId());
					result.add(data);
				}
			}
		}
	}

	@Override
	public List<TcpCellData> getTcpCellData() throws EpiBaseException{
		return persistence.getGlobalTcpCellData();
	}

	@Override
	public List<TcpCellData> getActiveTcpCellData() throws EpiBaseException{
		List<TcpCellData> result=new ArrayList<TcpCellData>();
		addToResult(result, false, masterPeerMap);
		addToResult(result, true, clientPeerMap);
		return result;
	}
	
	@Override
	public void addRouterEntry(CellRouterData routerData) throws EpiBaseException{
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		checkAndMarkForChange();
		try{
			if(persistence.searchRouterData(routerData.getTargetCell(), false) != null){
				throw new ConfigurationException("Router entry already registered" + routerData.getTargetCell());
			}
			if(cellrouter == null){
				throw new ConfigurationException("No router is configured for this cell service");
			}
			persistence.saveRouterEntry(routerData);
			cellrouter.addRouterEntry(routerData);
			final CellRemotePeer remote=new CellRemotePeer(routerData.getRouterId(),routerData.getTargetCell(),cellrouter);
			append(remotePeerMap,remote);
			append(cellPeerMap,remote);
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
				@Override
				public void close(){
					if(getProtocollState() == ROLLED_BACK){
						// Shutdown the peer
						remote.stopCellService();
					}
				}
			});
			remote.startCellService();
			handle.commit();
		}
		catch(EpiBaseException e){
			handle.rollback();
			throw e;
		}
		finally{
			handle.close();
		}
	}

	@Override
	public void removeRouterEntry(String routerIdentifier) throws EpiBaseException{
		RuntimeContextHandle handle=RuntimeContext.createContext(true);
		checkAndMarkForChange();
		try{
			CellRouterData routerData=persistence.searchRouterData(routerIdentifier, true);
			if(routerData == null){
				throw new ConfigurationException("Router entry doesn't exit " + routerIdentifier);
			}
			final CellRemotePeer peer=(CellRemotePeer) getCellNodeForCell(routerData.getTargetCell());
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
				@Override
				public void close(){
					if(getProtocollState() == ROLLED_BACK){
						//Restart the cell
						peer.startCellService();
					}
				}
			});
			peer.stopCellService();
			persistence.removeRouterEntry(routerIdentifier);
			cellrouter.removeRouterEntry(routerData.getTargetCell());
			remotePeerMap.remove(routerData.getTargetCell());
			cellPeerMap.remove(routerData.getTargetCell());
			handle.commit();
		}
		catch(EpiBaseException e){
			handle.rollback();
			throw e;
		}
		finally{
			handle.close();
		}
	}
	
	
	
	@Override
	public List<CellRouterData> getRouterEntries() throws EpiBaseException{
		return persistence.getGlobalRouterData();
	}

	@Override
	public List<CellRouterData> getActiveRouterEntries() throws EpiBaseException{
		List<CellRouterData> result=new ArrayList<CellRouterData>();
		for(CellImpl entry:remotePeerMap.values()){
			for(CellNode node:entry.getCellNodes()){
				CellRemotePeer remotePeer=(CellRemotePeer) node;
				CellRouterData router=new CellRouterData(BaseNodeData.getNodeId(),remotePeer.getCellId(),remotePeer.getCellName(),remotePeer.getHopNode().getOwningCell());
				router.setConnectionState(CellHelper.encodeCellState(remotePeer.getConnectionState()));
				result.add(router);
			}
		}
		return result;
	}

	/**
	 * Splits at the first separator, so "A" + separator + "n1" gives cell A and node n1; a name
	 * without a separator throws from substring. A null node connection, or a failure in
	 * non-strict mode, falls back to any connection of the cell; strict mode rethrows only the
	 * node failure.
	 */
	public NodeConnection getCellConnectionForNode(String targetCellNode,boolean strict) throws TechnicalException{
		int index=targetCellNode.indexOf(CellHelper.NAME_SEPERATOR);
		String cellName=targetCellNode.substring(0,index);
		String nodeName=targetCellNode.substring(index + 1);
		CellImpl nodeManager=cellPeerMap.get(cellName);
		if(nodeManager == null){
			throw new TechnicalException(cellName + " not configured",false);
		}
		try{
			NodeConnection connection=nodeManager.getConnectionForNode(nodeName);
			if(connection != null){
				return connection;
			}
		}
		catch(TechnicalException e){
			if(strict){
				throw e;
			}
		}
		return getCellConnection(cellName);
	}

	/**
	 * Unlike the unconfigured case, a cell with no current connection throws with the flag set to
	 * true.
	 */
	public NodeConnection getCellConnection(String targetCell) throws TechnicalException{
		CellImpl nodeManager=cellPeerMap.get(targetCell);
		if(nodeManager == null){
			throw new TechnicalException(targetCell + " not configured",false);
		}
		NodeConnection connection=nodeManager.getConnection();
		if(connection == null){
			throw new TechnicalException(" Currently is no connection available",true);
		}
		return connection;
	}

	/**
	 * Offers no fallback to other nodes of the cell.
	 */
	public NodeConnection getCellConnection(CellNode targetNode) throws TechnicalException{
		CellImpl nodeManager=cellPeerMap.get(targetNode.getOwningCell());
		if(nodeManager == null){
			throw new TechnicalException(targetNode.getUniqueName() + " not configured",false);
		}
		return nodeManager.getConnectionForNode(targetNode.getNodeName());
	}

	@Override
	public CellNode getCellNodeForCell(String targetCell) throws TechnicalException{
		CellImpl nodeManager=cellPeerMap.get(targetCell);
		if(nodeManager == null){
			throw new TechnicalException(targetCell + " not configured",false);
		}
		return nodeManager.getCellNode();
	}

	/**
	 * Takes one representative node per cell group.
	 */
	public Set<CellNode> getOneNodesPerCell(){
		Set<CellNode> result=new HashSet<CellNode>();
		for(String cellName : cellPeerMap.keySet()){
			result.add(cellPeerMap.get(cellName).getCellNode());
		}
		return result;
	}

	@Override
	public Set<CellNode> getAllNodesOfAllCells(){
		Set<CellNode> result=new HashSet<CellNode>();
		for(String cellName : cellPeerMap.keySet()){
			result.addAll(cellPeerMap.get(cellName).getCellNodes());
		}
		return result;
	}

	@Override
	public Set<CellNode> getAllCellNodes(boolean ingoing){
		Set<CellNode> result=new HashSet<CellNode>();
		for(String cellName : cellPeerMap.keySet()){
			for(CellNode node : cellPeerMap.get(cellName).getCellNodes()){
				if(node instanceof TcpCommCellNode){
					TcpCommCellNode commCell=(TcpCommCellNode) node;
					if(commCell.isIngoing() == ingoing)
						result.add(commCell);
				}
			}
		}
		return result;
	}

	public Set<String> getCellInstances(){
		return cellPeerMap.keySet();
	}

	@Override
	public CellNode getCellNode(String uniqueCellName){
		int index=uniqueCellName.indexOf(",");
		String cellName=uniqueCellName.substring(0,index);
		String nodeName=uniqueCellName.substring(index + 1);
		CellImpl nodeManager=cellPeerMap.get(cellName);
		if(nodeManager == null){
			return null;
		}
		return nodeManager.getCellNode(nodeName);
	}

	@Override
	public String getUniqueLocalCellName(){
		return CellHelper.makeUniqueCellNodeName(localCellName,localNodeName);
	}
	
    /**
     * Nodes whose cell is not in the combined map are ignored.
     */
    public void checkCellNodeCommunication(TcpCommCellNode ownerCell) {
    	CellImpl cellImpl = cellPeerMap.get(ownerCell.getOwningCell());
    	if(cellImpl==null){
    		return;
    	}
    	cellImpl.checkCommunicationCellNode(ownerCell, getKeepAlivePeriodMillis());
    }
    
    /**
     * Any value below 30, including the initial -1, yields 60000.
     */
    public long getKeepAlivePeriodMillis() {
       	if(keepAlivePeriodMillis<30){
    		return CellCommunicationServiceImpl.CELL_CHECK_TIME*1000;
    	}
    	return keepAlivePeriodMillis;
	}
    
    /**
     * Reads the same parameter as the send timeout, in seconds: 90 gives 90000 ms and 20 gives
     * 60000. On failure it logs and keeps the previous value.
     */
    public void updateKeepAlivePeriod(){
    	EnvironmentSettingsService environmentSettingsService=ServiceRegistry.getServiceInstance("EnvironmentSettingsService",EnvironmentSettingsService.class);
		long keepAliveValue;
		try{
			keepAliveValue=environmentSettingsService.getLongParameterValueWithDefault("runtime.cell.send.timeout", CellCommunicationServiceImpl.DEFAULT_CELL_SEND_TIMEOUT_SECOND);
	    	if(keepAliveValue<30){
				keepAliveValue=CellCommunicationServiceImpl.DEFAULT_CELL_SEND_TIMEOUT_SECOND;
			}
	    	keepAlivePeriodMillis=keepAliveValue*1000;
		}
		catch(EpiBaseException e){
			logger.error("Failed to update keep alive per",e);
		}	
    }
    
    /**
     * loadConfiguration stores this value in milliseconds; a value below 30 returns 60000.
     */
    public long getCellSendTimeoutInSecond() {
      	if(cellSendTimeout<30){
    		return CellCommunicationServiceImpl.CELL_CHECK_TIME*1000;
    	}
    	return cellSendTimeout;
	}
    
    /**
     * Notifies every listener while holding the listener lock.
     */
    public void signalOnCellNodeConnected(CellNode node) {
		synchronized(stateListener){
			for(CellStateListener listener:stateListener){
				listener.onCellNodeConnected(node);
			}
		}
	}
}

/*
 * Keeps an in-memory registry of display definitions, query sets and REST services parsed from XML
 * resources, filled by one daemon thread that runs queued loader tasks in FIFO order. getInstance
 * creates the singleton, and initialise starts that thread and queues the common-query files and
 * then the common viewer files; the addXML methods queue more files later. Each "displays"
 * document registers its display models, children included, as viewers keyed by connection type
 * and object type, and as REST services keyed by id and by connection and object type. The
 * "loaded" flag is changed on the Swing event thread, goes false while work is queued, and goes
 * true when the consumer finds the queue empty; the find methods wait until the queue drains.
 */
package oracle.dbtools.sdw;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryUtils;
import oracle.dbtools.sdw.SDWXMLDisplayFactory.WebDisplayModel;
import oracle.dbtools.sdw.SDWXMLDisplayFactory.WebQueriesProvider;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton that is also an application life-cycle participant; startup only forces creation,
 * which starts loading.
 */
@Provides
public class SDWXMLRestRepository implements ApplicationLifeCycle {
	
	/**
	 * Set by the first getInstance call.
	 */
	private static SDWXMLRestRepository      INSTANCE                     = null;
	
	private static Logger                           logger                       = Logger.getLogger(SDWXMLRestRepository.class.getName()); 
	/**
	 * Services by id, where a later service with the same id replaces the earlier one. This map is
	 * also the lock that guards both service maps.
	 */
	private                Map<String, SDWXMLDisplayRestService>                                      webServicesById                    = new TreeMap<>();
	/**
	 * Connection type to object type to services. Lists grow with no duplicate check, so a
	 * re-added service appears twice here but once in webServicesById.
	 */
	private                Map<String, Map<String, List<SDWXMLDisplayRestService>>>                   webServicesByConnTypeByObjectType  = new TreeMap<>();
	/**
	 * Filled on the loader thread and read through getQueries, hence the synchronized wrapper.
	 */
	private                Map<String, SDWXMLDisplayFactory.WebQueriesProvider>                    queriesCache                 = Collections.synchronizedMap(new TreeMap<>());
	/**
	 * Volatile because clear and addXMLFileURL write it on caller threads while the consumer
	 * thread reads it.
	 */
	volatile boolean                                flush                        = false;
	/**
	 * Written only inside setLoaded's runnable, on the event thread.
	 */
	boolean                                         loaded                       = true;
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	RepositoryLoaderConsumer                        repositoryLoaderConsumer     = new RepositoryLoaderConsumer();
	/**
	 * Started as a daemon in initialise, so it does not keep the JVM alive.
	 */
	Thread                                          repositoryLoaderConsumerThread= new Thread(repositoryLoaderConsumer,"RepositoryLoaderConsumerThread");

	/**
	 * Unbounded, so adding a task never blocks the caller.
	 */
	BlockingQueue<Runnable>                         repositoryLoaderQueue        = new LinkedBlockingQueue<>();
	DefaultListModel                                restServices                 = new DefaultListModel <>();
	DefaultListModel                                xmlObjects                   = new DefaultListModel <>();
	/**
	 * URLs of files that parsed as "displays" or "queries", appended from the loader thread.
	 */
	DefaultListModel<URL>                                urlsObjects                   = new DefaultListModel <>();
	/**
	 * Connection type to object type to displays; one display can sit under several object types.
	 */
	Map<String, Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>>>    conntypeObjectViewers        = new TreeMap<>();

	/**
	 * The thread is started before anything is queued. Common queries are queued before the viewer
	 * files, so the single consumer runs them first.
	 */
	private void initialise() {
		repositoryLoaderConsumerThread.setDaemon(true);
		repositoryLoaderConsumerThread.start();
		loadCommonQueries();
		List<URL> xmlFileURLs = SDWXMLCommonResources.getDBCommonViewersFileList();
		addXMLFileURLs(xmlFileURLs);
	}
	

	@Override
	public void shutdown(ApplicationContext context) {
	}

	@Override
	public void startup(ApplicationContext context) {
		// Creating the singleton here is what starts the background load.
		getInstance();
	}

	private void loadCommonQueries() {
		// Marked not loaded before queuing; the consumer sets it back once the queue empties. If
		// listing the files throws, the exception is printed and whatever was already queued still
		// runs.
		setLoaded(false);
		try {
			List<URL> xmlFiles = SDWXMLCommonResources.getDBCommonCommonQueriesFileList();
			for(URL xmlFileURL: xmlFiles){
	            repositoryLoaderQueue.add(new LoadCommonQueriesRunnable(xmlFileURL));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Lazy creation; initialise runs only when the instance is first made.
	 */
	public static SDWXMLRestRepository getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new SDWXMLRestRepository();
			INSTANCE.initialise();
		}
		return INSTANCE;
	}


	/**
	 * Runs directly on the event thread, otherwise later via invokeLater, so isLoaded may return
	 * the old value right after this returns. PropertyChangeSupport fires nothing when old and new
	 * are equal, so the consumer's repeated true calls notify once.
	 */
	public void setLoaded(final boolean loaded) {
		Runnable setLoadedRunner = new Runnable() {
			
			@Override
			public void run() {
				boolean oldLoaded = SDWXMLRestRepository.this.loaded;
				SDWXMLRestRepository.this.loaded = loaded;
				SDWXMLRestRepository.this.propertyChangeSupport.firePropertyChange("loaded", oldLoaded, loaded);
			}
		};
		if(EventQueue.isDispatchThread()){
			setLoadedRunner.run();
		}else{

			EventQueue.invokeLater(setLoadedRunner);
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Null entries are skipped.
	 */
	public void addXMLFileURLs(Collection<URL> xmlFileURLs) {
		for(URL xmlFileURL:xmlFileURLs) {
			if(xmlFileURL != null) {
				addXMLFileURL(xmlFileURL);
			}
		}
	}

	/**
	 * Accepts a null array as empty.
	 */
	public void addXMLFileURLs(URL[] xmlFileURLs) {
		
		if(xmlFileURLs!=null){
			for(URL xmlFileURL:xmlFileURLs) {
				if(xmlFileURL != null) {
					addXMLFileURL(xmlFileURL);
				}
			}
		}
	}

	/**
	 * Each File becomes a URL through its URI. A malformed one is printed and skipped, and the
	 * rest are still queued.
	 */
	public void addXMLFile(Iterable<File> xmlFileURLs) {
		for(File xmlFileURL:xmlFileURLs) {
			if(xmlFileURL != null) {
				try {
					addXMLFileURL(xmlFileURL.toURI().toURL());
				} catch (MalformedURLException murle) {
					murle.printStackTrace();
				}
			}
		}
	}

	public void addXMLFiles(File xmlFileURLs[]) {
		if(xmlFileURLs!=null){
			for(File xmlFileURL:xmlFileURLs) {
				if(xmlFileURL != null) {
					try {
						addXMLFileURL(xmlFileURL.toURI().toURL());
					} catch (MalformedURLException murle) {
						murle.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A null URL is ignored; otherwise the repository goes not loaded before the parse task is
	 * queued.
	 */
	public void addXMLFileURL(URL xmlFileURL) {
		if(xmlFileURL != null){
		setLoaded(false);
		// a clear discards only what was queued before it
		flush=false;
        repositoryLoaderQueue.add(new XMLFileParserRunnable(xmlFileURL));
		}
	}

	/**
	 * Example: two services with connection type "Oracle" and object type "TABLE" end up in one
	 * list under ["Oracle"]["TABLE"].
	 */
	public void addService(SDWXMLDisplayRestService service) {
		synchronized(webServicesById) {
			webServicesById.put(service.getId(), service);
			Map<String, List<SDWXMLDisplayRestService>> connServices = webServicesByConnTypeByObjectType.get(service.getConnectionType());
			if(connServices == null) {
				connServices = new TreeMap<>();
				webServicesByConnTypeByObjectType.put(service.getConnectionType(), connServices);
			}
			List<SDWXMLDisplayRestService> objectTypeServices = connServices.get(service.getObjectType());
			if(objectTypeServices == null) {
				objectTypeServices = new ArrayList<>();
				connServices.put(service.getObjectType(), objectTypeServices);
			}
			objectTypeServices.add(service);
		}
		
	}


	public void clear() {
		// The flush flag is set only when tasks are pending, so the consumer skips any task it
		// takes before it sees the queue empty or a file is queued again. Only the list models are
		// cleared; the service maps, query cache and viewer map keep their entries.
		if(repositoryLoaderQueue.peek() !=null) {
	        flush=true;
			repositoryLoaderQueue.clear();
	       }
		urlsObjects.clear();
		xmlObjects.clear();
		restServices.clear();
	}


	/**
	 * Synchronized on the repository, so it excludes the other synchronized methods while it runs.
	 * Parse errors are only logged, and the document is read anyway. Any later exception is caught
	 * by the Throwable handler and gives false. Returns true for "displays" and "queries" roots.
	 */
	private synchronized boolean parseXML(URL xmlFileURL) {
		
		try {
		DOMParser parser = new DOMParser();
	    parser.setPreserveWhitespace(false);

		try{
		    parser.parse(xmlFileURL);
	    } catch (XMLParseException e) {
	          logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    } catch (SAXException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    } catch (IOException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    }
	    
	    XMLDocument document = parser.getDocument();
	    Node documentElement = document.getDocumentElement();
		    String documentName = documentElement.getNodeName();
		    switch(documentName) {
		    	case "displays":
		            NodeList children = documentElement.getChildNodes();
		            List<WebDisplayModel> displays = new ArrayList<>();
		            for(int i=0; i<children.getLength(); i++) {
		            	Node child = children.item(i);
		            	// Only "display" children are modelled; whitespace text and other nodes
		            	// are passed over.
		            	if(child.getNodeName().equals("display")) {
		            		displays.add(SDWXMLDisplayFactory.getInstance().createDisplayModel(child, getClass().getClassLoader(), null));
		            	}
		            }
		            for(WebDisplayModel display:displays) {
		            	// Top-level displays start at detail level 0 with no master.
		            	processDisplayModel(xmlFileURL, 0,null,display);
		            }
		            // The URL is recorded only after every display in the file is registered.
		            urlsObjects.addElement(xmlFileURL);
		            return true;
		    	case "queries":
		    		WebQueriesProvider queries = SDWXMLDisplayFactory.getInstance().createQueries(documentElement, getClass().getClassLoader(), null);
		    		// A query set without an id is not cached, though its file is still recorded.
		    		if(queries.getId() !=null){
			            queriesCache.put(queries.getId(), queries);
		    		}
		            urlsObjects.addElement(xmlFileURL);
		            return true;
		    	// Navigator files are neither registered nor recorded.
		    	case "navigator":
	                return false;
		    	default:
		            System.out.println("Unhandled object type "+documentName);
		            return false;
	    	}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Registers one display, then recurses into its children depth first, with detailLevel
	 * counting the depth. Names build up along the chain: master "Tables", child " Columns " and
	 * grandchild "Indexes" become "Tables", "Tables-Columns" and "Tables-Columns-Indexes". An
	 * unnamed child at level 1 becomes "Tables-DETAIL1".
	 */
	private void processDisplayModel(URL xmlFileURL,int detailLevel, WebDisplayModel masterDisplay, WebDisplayModel detailDisplay) {
		// Displays with an id are put into the shared display-model store before any defaults are
		// applied.
		if(detailDisplay.getId() != null) {	
			SDWXMLDisplayFactory.WebDisplayModel.putDisplayModel(detailDisplay);
		}
		// A top-level display with neither class nor object type returns here, so neither it nor
		// its children are registered. One with only an object type gets class "Oracle#" plus that
		// type.
		if(masterDisplay == null){
			if(detailDisplay.getClazz() == null){
				if(detailDisplay.getObjectType() == null){
					return;
				}else{
					detailDisplay.setClazz("Oracle#"+detailDisplay.getObjectType());
				}
			}
		}else{
			// Children take a missing class or object type from their master.
			if(detailDisplay.getClazz() == null){
				detailDisplay.setClazz(masterDisplay.getClazz());
			}
			if (detailDisplay.getObjectType() == null) {
				detailDisplay.setObjectType(masterDisplay.getObjectType());
			}
		}
		// With no type set, the object type is replaced from the class: "Oracle#TABLE" gives
		// "TABLE", and a class without '#' is used whole.
		if (detailDisplay.getType() == null) {
			String clazz = detailDisplay.getClazz();
			if (clazz.contains("#")) {
				String[] split = clazz.split("#");
				detailDisplay.setObjectType(split[1]);
			} else {
				detailDisplay.setObjectType(clazz);
			}
		}
		String name = detailDisplay.getName();
		// A trimmed name is stored only when non-empty; a blank name keeps its original value.
		if(name != null){
			name = name.trim();
		}
		if(name != null && name.length()>0){
			detailDisplay.setName(name);
		}
			
		if(masterDisplay != null) {
			if (masterDisplay.getName() != null && masterDisplay.getName().equals("Triggers")) {
				System.out.println("");
			}
			if(detailDisplay.getClazz() == null){
				detailDisplay.setClazz(masterDisplay.getClazz());
			}
			if (detailDisplay.getObjectType() == null) {
				detailDisplay.setObjectType(masterDisplay.getObjectType());
			}
			// The master's name already carries its own prefixes, because its call renamed it
			// before recursing.
			String masterName = masterDisplay.getName();
			if (name != null && name.length()>0) {
				detailDisplay.setName(masterName + '-' + name);
			} else {
				detailDisplay.setName(masterName + "-DETAIL"+detailLevel);
			}
		}
		
		// Links the display to its master and to the path of the file it came from.
		detailDisplay.setParent(masterDisplay);
		detailDisplay.setXmlFile(xmlFileURL.getPath());
		
		// The service and the display refer to each other; addService indexes the service by id
		// and by connection and object type.
		SDWXMLDisplayRestService restService = new SDWXMLDisplayRestService(detailDisplay);
		detailDisplay.setService(restService);
		addService(restService);
		
        if (detailDisplay.getClazz() == null && name == null){
		    System.out.println();
        }
		// If there is no class, the fallback is "Oracle#" plus the name; substring(7) drops the
		// seven characters of "Oracle#".
		String clazz = detailDisplay.getClazz()!=null?detailDisplay.getClazz():"Oracle#"+name;
		String objectType=detailDisplay.getObjectType() == null ? clazz.substring(7)/*remove Oracle#*/ : detailDisplay.getObjectType();
		// Whitespace around commas is dropped, other whitespace becomes underscores before the
		// comma split. "TABLE VIEW,INDEX" registers under "TABLE_VIEW" and "INDEX", and
		// "TABLE, VIEW" under "TABLE" and "VIEW".
		objectType = objectType.replaceAll("\\s*,\\s*", ",").replaceAll("\\s", "_");//convert "TABLE VIEW" to "TABLE_VIEW"
		// The display is registered once for each comma-separated object type.
		String[] objectTypeArr = objectType.split(",");
		String connType=detailDisplay.getConnType();
		// A missing or empty connection type falls back to "Oracle"; other values are trimmed.
		if(connType==null||connType.length()==0){
			connType="Oracle";
		}

		connType=connType.trim();
		Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>> objectViewer = conntypeObjectViewers.get(connType);
		if (objectViewer == null) {
			objectViewer = new TreeMap<>();
			conntypeObjectViewers.put(connType, objectViewer);
		}
		for(String objType:objectTypeArr){
			List<SDWXMLDisplayFactory.WebDisplayModel> displayList = objectViewer.get(objType);
			if (displayList == null) {
				displayList = new Vector<>();
				objectViewer.put(objType, displayList);
			}
			displayList.add(detailDisplay);
		}
		// Children are handled after their parent is fully registered, one level deeper.
		if(detailDisplay.getChildren() != null) {
			for(WebDisplayModel child:detailDisplay.getChildren()) {
				processDisplayModel(xmlFileURL,detailLevel+1, detailDisplay,child);
			}
		}
	}
	
	/**
	 * Live model, appended to from the loader thread.
	 */
	public ListModel<URL> getURLListModel() {
		return urlsObjects;
	}
	
	/**
	 * Read-only view of one connection type's viewers.
	 */
	public Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>> getObjectViewers(String conntype) {
		// A connection type with no registered viewers has none.
		return Collections.unmodifiableMap(conntypeObjectViewers.getOrDefault(conntype, Collections.emptyMap()));
	}

	/**
	 * Null for an unknown id, and for query sets that had no id.
	 */
	public SDWXMLDisplayFactory.WebQueriesProvider getQueries(String id) {
		return queriesCache.get(id);
	}

	/**
	 * Only the outer map is read-only; the inner maps and lists stay the live, modifiable ones.
	 */
	public Map<String, Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>>> getConntypeObjectViewers() {
		return Collections.unmodifiableMap(conntypeObjectViewers);
	}

	private void waitWhileLoading(){
		try {
			// Polls every five seconds until the queue is empty. The last task leaves the queue
			// when it is taken, not when it finishes. An interrupt ends the wait and stays set.
			while(repositoryLoaderQueue.peek() != null) {
				Thread.currentThread().sleep(5000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
	}


	/**
	 * Blocks until the queue drains, then returns the live inner map, or null for an unknown
	 * connection type.
	 */
	public Map<String, List<SDWXMLDisplayRestService>> findRestServices(String connType) {
		waitWhileLoading();
		Map<String, List<SDWXMLDisplayRestService>> connServices;
		synchronized(webServicesById) {
			connServices=webServicesByConnTypeByObjectType.get(connType);
		}
		return connServices;
	}

	/**
	 * The id is built before waiting; the result is null when no service has that id.
	 */
	public SDWXMLDisplayRestService findRestService(String connType, String matchObjectType,
			String matchRequest) {
		String id = SDWXMLDisplayRestService.makeRestServiceId(connType, matchObjectType, matchRequest);

		waitWhileLoading();
		SDWXMLDisplayRestService service;
		synchronized(webServicesById) {
			service = webServicesById.get(id);
		}

		return service;
	}
	/**
	 * Same lookup as findRestServices but with no wait, so it can see a partly loaded registry.
	 */
	public Map<String, List<SDWXMLDisplayRestService>> getRestServicesForConnection(String connType) {

		Map<String, List<SDWXMLDisplayRestService>> services;
		synchronized(webServicesById) {
			services = webServicesByConnTypeByObjectType.get(connType);
		}

		return services;
	}

	/**
	 * Matches the full, possibly prefixed, name such as "Tables-Columns" and returns the first
	 * match in registration order. Does not wait for loading.
	 */
	public SDWXMLDisplayFactory.WebDisplayModel  findService(final String conntype, final String matchObjectType, final String matchRequest) {
		List<SDWXMLDisplayFactory.WebDisplayModel> displayList = this.getObjectViewers(conntype).get(matchObjectType);
		if(displayList != null){
			for(int i=0;i<displayList.size();i++){
			    SDWXMLDisplayFactory.WebDisplayModel display = displayList.get(i);
			    	// currently only supporting one entry deep lookup.
			    String name = display.getName();
			    if (name!=null&&name.equals(matchRequest)) {
			    	return display;
			    }
			}
		}
		return null;
	}
	
    /**
     * Walks only the document's top-level children.
     */
    public synchronized void processXML(XMLDocument document) {

        NodeList rootNodes = document.getChildNodes();
        processNodeList(rootNodes);

    }

	public synchronized void processNodeList(NodeList rootNodes) {
		for(int i=0; i < rootNodes.getLength(); i++) {
			Node item = rootNodes.item(i);
			processNode(item);
        }
	}

    /**
     * Only "queries" and "query" nodes are handed to Query; any other node is left as is.
     */
    public synchronized void processNode(Node node) {
    	
		if(node.getNodeName().equals("queries")) {
			Query.getQueries(node);
        } else if(node.getNodeName().equals("query")) {
        	Query.getQuery(node,null);
		} else if (node.getNodeName().equals("display")) {
			
        }
    	
    }

	
	/**
	 * Parse errors are logged, and whatever document the parser holds is processed.
	 */
	public synchronized void processXMLOld(Reader xmlReader) {
		
		DOMParser parser = new DOMParser();
	    parser.setPreserveWhitespace(false);
	    
		try{
		    parser.parse(xmlReader);
	    } catch (XMLParseException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    } catch (SAXException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    } catch (IOException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    }
	    
	    XMLDocument document = parser.getDocument();
	    processXML(document);
		
	}
	/**
	 * Parses through getDocument, then processes the result.
	 */
	public synchronized void processXML(Reader xmlReader) {
		processXML(getDocument(xmlReader));
	}
	
	/**
	 * The first stack frame serves as the log message; the parser's document is returned even
	 * after an error.
	 */
	public synchronized XMLDocument getDocument(Reader xmlReader) {
		
		DOMParser parser = new DOMParser();
	    parser.setPreserveWhitespace(false);
	    
		try{
		    parser.parse(xmlReader);
	    } catch (XMLParseException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    } catch (SAXException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    } catch (IOException e) {
		      logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	    }
	    
	    return parser.getDocument();
	}

	/**
	 * URL form of the reader version; LoadCommonQueriesRunnable loads its files through it.
	 */
	public synchronized XMLDocument getDocument(URL url) {

		DOMParser parser = new DOMParser();
		parser.setPreserveWhitespace(false);

		try{
			parser.parse(url);
		} catch (XMLParseException e) {
			logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		} catch (SAXException e) {
			logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}

		return parser.getDocument();
	}

	/**
	 * Body of the loader thread; errorCount counts exceptions that escape the inner loop and never
	 * falls on success.
	 */
	class  RepositoryLoaderConsumer implements Runnable {
		int errorCount = 0;
		@Override
		public void run() { 
			// After an exception the inner loop starts again. Because the count is
			// post-incremented, the 102nd exception (old value 101) triggers a one-minute pause
			// and a reset to zero.
			while(true){
				try{
					// if the queue is empty then the load has completed
					while(true) {
						// Checked after the previous task has finished, so loaded turns true only
						// once the last task has run. Being off the event thread, each pass posts
						// a setLoaded runnable.
						if(repositoryLoaderQueue.peek()==null){
							if(flush) {
								flush=false;
							}
							setLoaded(true);
						} else {
							setLoaded(false);
						}
						// take blocks while the queue is empty; an interrupt lands in the outer
						// handler and counts as an error.
						consume(repositoryLoaderQueue.take());


					}
				} catch (Exception e) {
				   if(errorCount++ >100) {
					   errorCount = 0;
					   try {
						Thread.currentThread().sleep(60000);
					} catch (InterruptedException e1) {
					}
				   }
				}
			}
		}
			/**
			 * Tasks taken while flush is set are discarded without running. The flag is cleared
			 * when the loop next sees an empty queue or when a file is queued after the clear.
			 */
			void consume(Runnable task) {
				// A task's exception is printed and does not reach the loop, so one bad file does
				// not cost an error count.
				if(!flush){
			if(task != null) {
			  	 try{
			    	task.run();
			    	}catch (Exception e){
			    		e.printStackTrace();
			    	}
			  	}
		}
	}

	}
	/**
	 * Task queued by addXMLFileURL; parseXML's boolean result is not used.
	 */
	class XMLFileParserRunnable implements Runnable {

		URL xmlURLFile;

		public XMLFileParserRunnable(URL xmlURLFile) {
			super();
			this.xmlURLFile = xmlURLFile;
		}

		@Override
		public void run() {
			parseXML(xmlURLFile);
		}
	}
	/**
	 * Task queued by loadCommonQueries for one common-queries file. Exceptions are printed and end
	 * only this task.
	 */
	class LoadCommonQueriesRunnable implements Runnable{


	URL xmlURLFile;
			public LoadCommonQueriesRunnable(URL xmlURLFile) {
				super();
				this.xmlURLFile = xmlURLFile;
			}
			
			@Override
			public void run() {
                try {
				XMLDocument doc  = getDocument(xmlURLFile);
				Element element = doc.getDocumentElement(); 
			    // In a "commonQueries" root, each display is also collected as a query provider,
			    // so it is cached by id, not registered as a viewer or service.
			    if(element.getNodeName().equals("commonQueries")) {
			    	List<WebDisplayModel> displays = new ArrayList<>();
			    	List<WebQueriesProvider> queriesList = new ArrayList<>();
					List<Query> query = new ArrayList<>();
			    	NodeList children = element.getChildNodes();
			    	for(int i=0; i< children.getLength(); i++){
			    		Node child = children.item(i);
			    		switch(child.getNodeName()){
			    		case "display":
			    			WebDisplayModel displayModel = SDWXMLDisplayFactory.getInstance().createDisplayModel(child, getClass().getClassLoader(), null);
			    			displays.add(displayModel);
			    			queriesList.add(displayModel);
			    			break;
			    		case "query":
							query.add(QueryUtils.getQuery(child));
			    			break;
			    		case "queries":
			    			// This case falls through into "#text", which only breaks.
			    			queriesList.add(SDWXMLDisplayFactory.getInstance().createQueries(child, getClass().getClassLoader(), null));
			    		case "#text":
		                	break;
			    		default:
			    			break;
			    		}
			    	}
			    	// Entries without an id are not cached.
			    	for(WebQueriesProvider queries:queriesList) {
			    		if(queries.getId() !=null){
			    			queriesCache.put(queries.getId(), queries);
			    		}
			    	}
			    	
			    } else if (element.getNodeName().equals("display")){
			    	SDWXMLDisplayFactory.getInstance().createDisplayModel(element, getClass().getClassLoader(), null);
			    	
			    } else if (element.getNodeName().equals("queries")){
		    		// A root "queries" element is cached under its id when it has one.
		    		WebQueriesProvider queries = SDWXMLDisplayFactory.getInstance().createQueries(element, getClass().getClassLoader(), null);
		    		if(queries.getId() !=null){
			    		queriesCache.put(queries.getId(), queries);
		    		}
			    }
			} catch (Throwable t) {
				t.printStackTrace();
			}
			}
	}
}

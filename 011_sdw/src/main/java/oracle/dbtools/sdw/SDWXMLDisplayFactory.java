/*
 * Turns XML display metadata into web display models and query holders through one shared factory,
 * and keeps a static registry of models by id. After the base XMLFactory reads a node,
 * WebXMLFactoryImpl derives each model's class and object type, and createQueries builds a
 * WebQueries from a query node. WebDisplayModel resolves its query list from its editor class, a
 * shared model or its own queries. It then picks the query that fits a connection and extracts
 * bind names from the SQL text.
 */
package oracle.dbtools.sdw;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.raptor.metadata.AbstractDisplayModel;
import oracle.dbtools.raptor.metadata.AbstractObjectAction;
import oracle.dbtools.raptor.metadata.AbstractObjectActionPrompt;
import oracle.dbtools.raptor.metadata.XMLFactory;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Column;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryUtils;
import oracle.dbtools.raptor.utils.XLIFFHelper;
import oracle.dbtools.raptor.utils.XMLHelper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDWXMLDisplayFactory {

    private SDWXMLDisplayFactory() {}

    /**
     * Created eagerly; both constructors are private, so getInstance is the only source of a
     * factory.
     */
    private static WebXMLFactoryImpl INSTANCE = new WebXMLFactoryImpl();

    public static WebXMLFactoryImpl getInstance() {
        return INSTANCE;
    }

    public static class WebXMLFactoryImpl extends XMLFactory<WebDisplayModel, WebObjectAction, WebObjectActionPrompt> {
        
        private WebXMLFactoryImpl(){}

        @Override
        protected WebDisplayModel newDisplayModel(Node domNode, ClassLoader cl, XLIFFHelper xliffhelper) {
            return new WebDisplayModel();
        }

        /**
         * Top-level models take their class from the class attribute, or Oracle# plus objectType
         * when that is blank; child models inherit class and object type from their parent when
         * unset. When no type is set, the object type is then rewritten from the class. It becomes
         * the text after the first #, so Oracle#TABLE gives TABLE and a#b#c gives b, or the whole
         * class when it has no #.
         */
        @Override
        protected void initDisplayModelPost(Node node, ClassLoader cl, XLIFFHelper xliffHelper, WebDisplayModel dm) {

            if (dm.getExtValues() != null && dm.getExtValues().get("editorClass") != null) {
                // editor class is a "virtual" property taken from the extension values
                if (dm.getExtValues().get("editorClass").trim().length() > 0) {
                    dm.setEditorClass(dm.getExtValues().get("editorClass"));
                }
            }
            String clazz = null;
            if (dm.getParent() == null) {
                clazz = notNull(XMLHelper.getAttributeNode(node, "class")).trim();
                if (clazz.length() == 0) {                  
                    String objectType = notNull(XMLHelper.getAttributeNode(node, "objectType")).trim();
                    if (objectType.length() == 0) {
                        // Leaves the model without a class and skips the object-type derivation
                        // below.
                        return;
                    } else {
                        clazz = "Oracle#" + objectType;
                    }
                }           
                dm.setClazz(clazz);
            } else {
                if (dm.getClazz() == null) {
                    dm.setClazz(dm.getParent().getClazz());
                }
                if (dm.getObjectType() == null) {
                    dm.setObjectType(dm.getParent().getObjectType());                    
                }
            }

            if (dm.getType() == null) {
                if (dm.getClazz().contains("#")) {
                    String[] split = dm.getClazz().split("#");
                    dm.setObjectType(split[1]);
                } else {
                    dm.setObjectType(dm.getClazz());
                }
            }
        }

        @Override
        protected WebObjectAction newObjectAction(Node domNode, ClassLoader cl, XLIFFHelper xliffhelper) {
            return new WebObjectAction();
        }

        @Override
        protected WebObjectActionPrompt newObjectActionPrompt(Node domNode, ClassLoader cl, XLIFFHelper xliffhelper) {
            return new WebObjectActionPrompt();
        }

        /**
         * createQueries calls newQueries, the final initQueries, then initQueriesPost in that
         * order, so customisation goes through the instance newQueries creates and the work
         * initQueriesPost adds after the standard fields are filled.
         */
        protected WebQueries newQueries(Node domNode, ClassLoader cl, XLIFFHelper xliffhelper) {
            return new WebQueries(domNode);
        }

        protected void initQueriesPost(Node domNode, ClassLoader cl, XLIFFHelper xliff, WebQueries q) {

        }

        /**
         * Reads id and sharedId through tidyString and sorts the direct children by element name.
         * For columns, binds and optionalBinds a later child replaces an earlier one, every query
         * child is appended, and any other name, including text nodes, is ignored. The parsed
         * Query list comes from QueryUtils over the whole node, not from the collected query
         * children.
         */
        protected final void initQueries(Node domNode, ClassLoader cl, XLIFFHelper xliff, WebQueries q) {
            String id = XMLHelper.getAttributeNode(domNode, "id");
            String sharedId = XMLHelper.getAttributeNode(domNode, "sharedId");
            q.setId(tidyString(id));
            q.setSharedId(tidyString(sharedId));
            NodeList children = domNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                switch (child.getNodeName()) {
                case "columns":
                    q.setColumns(child);
                    break;
                case "binds":
                    q.setBinds(child);
                    break;
                case "optionalBinds":
                    q.setOptionalBinds(child);
                    break;
                case "query":
                    q.getQuery().add(child);
                    break;
                default:
                    ;
                }
            }
            if (domNode != null) {
                q.setRaptorQuery(QueryUtils.getQueries(domNode));
            }
        }

        public WebQueries createQueries(Node domNode, ClassLoader cl, XLIFFHelper xliffhelper) {
            WebQueries queries = newQueries(domNode, cl, xliffhelper);
            initQueries(domNode, cl, xliffhelper, queries);
            initQueriesPost(domNode, cl, xliffhelper, queries);
            return queries;
        }

        /**
         * Null or empty input yields def; anything else is trimmed, so a string of only spaces
         * becomes an empty string rather than def because the length is tested before trimming.
         */
        public static String tidyString(String str, String def) {
            return str == null || str.length() == 0 ? def : str.trim();
        }

        public static String tidyString(String str) {
            return tidyString(str, null);
        }
    }

    public static interface WebQueriesProvider {
        public List<Query> getQueries();
        public String getId();
    }

    public static class WebDisplayModel extends AbstractDisplayModel<WebDisplayModel, WebObjectAction>
            implements WebQueriesProvider {
    	

        /**
         * Editor classes for which getBindNames returns NAME and OWNER when the model has no
         * queries of its own.
         */
        public static final String SERVICE_DDL_CLASS = "oracle.dbtools.raptor.oviewer.table.DDLViewer";
        public static final String SERVICE_DATA_CLASS = "oracle.dbtools.raptor.oviewer.table.GridDataEditor";
        public static final String SERVICE_DATA_SQL = "SELECT * FROM {0}.{1}";

        /**
         * Registry shared by all models, filled by putDisplayModel and read by getDisplayModel,
         * which getDBCommonQueries uses to follow a sharedId.
         */
        private static HashMap<String, WebDisplayModel> _models = new HashMap<String, WebDisplayModel>();

        protected String clazz=null;
        protected String xmlFile=null;
        protected Connection connection=null;
        /**
         * Resolved query list; null means not yet resolved, or that resolution gave nothing to
         * cache.
         */
        protected List<Query> _dbCommonQueries=null;
        protected String editorClass=null;
        protected String sharedId=null;
        protected SDWXMLDisplayRestService service = null;
        /**
         * Bind names cached after the first SQL scan; the editor-class answers are not cached.
         */
        protected String[] bindNames=null;

        public void setClazz(String clazz) { this.clazz=clazz; }

        public String getClazz() { return clazz; }

        public void setXmlFile(String xmlFile) { this.xmlFile=xmlFile; } 

        public String getXmlFile() { return xmlFile; }

        public String getId() { return getID(); }
        
    
        public void setConnection(Connection connection) { this.connection=connection; }
    

        public Connection getConnection() { return connection; }

        public Query getDBCommonQuery(Connection dbConn) {
            return getDBCommonQuery(dbConn, false, false);
        }

        /**
         * Points the model at dbConn only for the lookup so the connection identifier describes
         * that connection, and restores the previous one in finally even when the lookup throws.
         */
        public Query getDBCommonQuery(Connection dbConn, boolean prependDBA, boolean cacheOnlyCheck) {
            Connection oldConn=getConnection();
            Query query=null;
            try {
                setConnection(dbConn);
                query=getDBCommonQuery(prependDBA, cacheOnlyCheck, false);
            } finally {
                setConnection(oldConn);
            }
            return query;
        }

        /**
         * With strict false, as the only shown caller passes, a list with no query matching the
         * connection falls back to its first entry; an empty or unresolved list returns null.
         */
        private Query getDBCommonQuery(boolean prependDBA, boolean cacheOnlyCheck, boolean strict) {
            if(_dbCommonQueries==null) {
                _dbCommonQueries=getDBCommonQueries();
                
            }
            Query query=null;
            if(_dbCommonQueries!=null) {
                query=QueryUtils.getQuery(_dbCommonQueries, 
                                          DefaultConnectionIdentifier.createIdentifier(getConnection()),
                                          prependDBA, cacheOnlyCheck);
                if(!strict) {
                    if(query==null) {
                        if(_dbCommonQueries.size()>0) {
                            query=_dbCommonQueries.get(0);
                        }
                    }
                }
            }
            return query;          
        }

        /**
         * Resolution order: a non-blank editor class means no queries and returns null. A
         * non-blank sharedId returns the referenced model's list, or null if no model is
         * registered under it, without caching it here. Otherwise the model's own queries are
         * cached. With none of these the model is reported on standard output and nothing is
         * cached, so the next call repeats the check. Exceptions are printed and the current field
         * value is returned.
         */
        public List<Query> getDBCommonQueries(){
            if(_dbCommonQueries==null) {
                try {
                    if(getEditorClass()!=null&&getEditorClass().trim().length()>0) {
                        return null;
                    } else if(getSharedId()!=null&&getSharedId().trim().length()>0) {
                        WebDisplayModel referencedDisplayModel=
                            SDWXMLDisplayFactory.WebDisplayModel.getDisplayModel(getSharedId().trim());
                        return referencedDisplayModel==null? null:referencedDisplayModel.getDBCommonQueries();
                    } else if(getQueries()!=null&&getQueries().size()>0){
                        setDBCommonQueries(getQueries());
                    } else {
                        System.out.println(getConnType() + ", " + getObjectType()
                                           +", " + getName() + " has no queries");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return _dbCommonQueries;
        }

        public void setDBCommonQueries(List<Query> dbCommonQueries){ _dbCommonQueries=dbCommonQueries; }

        /**
         * An explicitly set editor class wins over the editorClass extension attribute.
         */
        public String getEditorClass() { 
            if(editorClass==null) {
                return m_extAttrs==null?null:m_extAttrs.get("editorClass");
            } else {
                return editorClass;
            }
        }

        public void setEditorClass(String value) { 
            editorClass=value;
        }

        public void setSharedId(String sharedId) { this.sharedId=sharedId; }

        public String getSharedId() { return sharedId; }

        public void setService(SDWXMLDisplayRestService restService) { service=restService; }
        
        public SDWXMLDisplayRestService getService() { return service; }

        /**
         * A model with no queries but a non-blank editor class gets NAME and OWNER for the DDL and
         * data viewers and an empty array for any other class, recomputed on each call. Otherwise
         * all query SQL is joined with spaces, quoted literals are blanked, and every :name token
         * is collected into a sorted set. For example, select x from t where o = :OWNER and f =
         * 'HH24:MI' and n = :NAME and p = :OWNER yields NAME, OWNER; the MI inside quotes is not
         * taken as a bind.
         */
        public String[] getBindNames() {
            if(bindNames==null) {
                List<Query> queries=getQueries();
                if((queries==null||queries.size()==0)&&getEditorClass()!=null&&getEditorClass().trim().length()>0) {
                    String editorClass=getEditorClass().trim();
                    if(editorClass.equals(SERVICE_DDL_CLASS)) {
                        return new String[] {"NAME","OWNER"};
                    } else if(editorClass.equals(SERVICE_DATA_CLASS)) {
                        return new String[] {"NAME","OWNER"};
                    } else {
                        return new String[] {};
                    }
                } else {             
                    StringBuffer concatQueries=new StringBuffer();
                    if (queries != null) {
                        for (Query query : queries) {
                            concatQueries.append(" ");
                            concatQueries.append(query.getSql());
                        }
                    }
                    // ignore any text in quotes
                    StringBuffer quotesStripped=new StringBuffer();                    
                    String q=concatQueries.toString();
                    boolean inQuote=false;
                    for(int i=0; i<q.length(); i++) {
                        char c=q.charAt(i);
                        if(inQuote) {
                            if(c=='\'') {
                                inQuote=false;
                            }
                        } else {
                            if(c=='\'') {
                                // The whole literal collapses to one space so the tokens on either
                                // side stay apart; the closing quote ends it without being copied.
                                quotesStripped.append(' ');
                                inQuote=true;
                            } else {
                                quotesStripped.append(c);
                            }
                        }
                    }
                    q=quotesStripped.toString();
                    // Digits and underscores count as name characters, so :1 and :P_ID are both
                    // taken as binds.
                    Pattern p = Pattern.compile(":[A-Za-z0-9_]+");
                    Matcher m = p.matcher(q);
                    Set<String> bindNamesSet=new TreeSet<String>();
                    while (m.find()) {
                        String bindName=m.group(0).substring(1);
                        if (!bindNamesSet.contains(bindName)) {
                            bindNamesSet.add(bindName);
                        }
                    }
                    bindNames=bindNamesSet.toArray(new String[bindNamesSet.size()]);
                }
            }
            return bindNames;
        }

        /**
         * A blank base style falls back to Table for read-only models and UpdableTable for
         * changeable ones.
         */
        @Override
        public String getStyle() {
            String style=super.getStyle();
            if(style!=null&&style.trim().length()!=0) {
                return super.getStyle();
            } else {
                if (!isChangeable()) {
                    style= "Table";
                } else {
                    style= "UpdableTable";
                }
            }
            return style;
        }

        /**
         * A model with the same id replaces the registered one; a null id is rejected before
         * anything is stored.
         */
        public static synchronized void putDisplayModel(WebDisplayModel d) {
            if (d.getId() == null) {
                throw new IllegalArgumentException("Query must have an ID");
            }
            _models.put(d.getId(), d);
        }

        public static WebDisplayModel getDisplayModel(String id) {
            return _models.get(id);
        }

        /**
         * Returns a new list, so callers can change it without touching the registry; its order
         * follows the HashMap and is not sorted.
         */
        public static ArrayList<String> getIds() { 
            Set<String> keys = _models.keySet();
            ArrayList<String> ret = new ArrayList<String>();
            for (String key : keys)
                ret.add(key);
            return ret;
        }
    }
    /**
     * Empty subclasses that fix the generic action and prompt types used by the factory and
     * display model.
     */
    public static class WebObjectAction extends AbstractObjectAction<WebObjectActionPrompt> {}
    public static class WebObjectActionPrompt extends AbstractObjectActionPrompt {}
    /**
     * Holds the pieces initQueries reads from one query node: the node itself, the last columns,
     * binds and optionalBinds children, the raw query children and the parsed Query list.
     */
    public static class WebQueries implements WebQueriesProvider {
        protected Node domNode;
        protected Node binds;
        protected Node columns;
        protected Node optionalBinds;
        protected List<Query> raptorQuery;
        /**
         * Created on first access by getQuery so initQueries can append without a null check.
         */
        protected List<Node> query;

        protected String id;
        protected String sharedId;

        public WebQueries(Node domNode) {
            this.domNode = domNode;
        }

        public Node getDomNode() {
            return domNode;
        }

        public List<Query> getRaptorQuery() {
            return raptorQuery;
        }

        public void setRaptorQuery(List<Query> raptorQuery) {
            this.raptorQuery = raptorQuery;
        }

        /**
         * Binds and columns are read from the whole query node, while optional binds come from the
         * stored optionalBinds child, which stays null when the node had none.
         */
        public List<Bind> getRaptorBinds() {
            return QueryUtils.getNodeBinds(getDomNode());
        }

        public List<Column> getRaptorColumns() {
            return QueryUtils.getNodeCols(getDomNode());
        }

        public List<Bind> getRaptorOptionalBinds() {
            return QueryUtils.getNodeBinds(getOptionalBinds());
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            id = value;
        }

        public String getSharedId() {
            return sharedId;
        }

        public void setSharedId(String value) {
            sharedId = value;
        }

        public Node getBinds() {
            return binds;
        }

        public void setBinds(Node value) {
            binds = value;
        }

        public Node getColumns() {
            return columns;
        }

        public void setColumns(Node value) {
            columns = value;
        }

        public Node getOptionalBinds() {
            return optionalBinds;
        }

        public void setOptionalBinds(Node value) {
            optionalBinds = value;
        }

        public List<Node> getQuery() {
            if (query == null)
                query = new ArrayList<Node>();
            return query;
        }

        /**
         * Returns the same list as getRaptorQuery, satisfying WebQueriesProvider.
         */
        public List<Query> getQueries() {
            return raptorQuery;
        }

    }
}

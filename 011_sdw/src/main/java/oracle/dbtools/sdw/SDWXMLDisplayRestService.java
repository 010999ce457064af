/*
 * Wraps a display model as a REST service entry whose identity is a normalized id built from
 * connection type, object type and name; toString, hashCode, equals and compareTo all go through
 * that id. getSQL chooses where the SQL comes from by the model's editor class: a DDL viewer looks
 * up the manifest's DDL entry for this object type and caches it, a grid editor gets a fixed
 * template, and no editor class uses the model's own query. Bind names are read from the model as
 * well.
 */
package oracle.dbtools.sdw;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.sdw.SDWXMLDisplayFactory.WebDisplayModel;
import oracle.dbtools.xml.MetadataManifest;
import oracle.dbtools.xml.MetadataManifest.DDLInfo;

public class SDWXMLDisplayRestService implements Comparable<SDWXMLDisplayRestService>  {
	
	String id;
	String objectType;
	String connType;
	String name;
	WebDisplayModel displayModel=null;
	/**
	 * Cached DDL entry, filled by the first getSQL call that finds a match and reused by later
	 * calls.
	 */
	DDLInfo ddlInfo=null;
	
	public SDWXMLDisplayRestService(WebDisplayModel displayModel) {
        
          // Blank or null values get defaults: connType becomes "Oracle", and objectType and name
          // become the literal text "null", so a bare model gets the id "Oracle->null->null".
          connType=(displayModel.getConnType()!=null && displayModel.getConnType().trim().length()!=0) ?displayModel.getConnType().trim():"Oracle";
          objectType=(displayModel.getObjectType()!=null && displayModel.getObjectType().trim().length()!=0) ?displayModel.getObjectType().trim():"null";
          name=(displayModel.getName()!=null && displayModel.getName().trim().length()!=0) ?displayModel.getName().trim():"null";
          
		  this.displayModel = displayModel;
          id = makeRestServiceId(connType, objectType, name);
	}
	
	/**
	 * objectType accessor
	 * @return objectType
	 */
	public String getObjectType() {
		return objectType;
	}
	
	/**
	 * connType accessor
	 * @return connType
	 */
	public String getConnectionType() {
		return connType;
	}
	
	/**
	 * query name accessor
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Dynamic RestService ID accessor
	 * @return id
	 */
	public String getId() {
		return id;
	}

	public Query getDBCommonQuery(Connection conn) {
	  if(displayModel!=null){
			 return displayModel.getDBCommonQuery(conn);
	   }
	   return null;
	}

	public String getSQL(Connection conn) {
			if(displayModel!=null){
				Query dbcommonQuery=null;
				if(this.displayModel.getEditorClass()!=null && this.displayModel.getEditorClass().trim().length()>0){
					String editorClass=displayModel.getEditorClass().trim();
					if(editorClass.equals("oracle.dbtools.raptor.oviewer.table.DDLViewer")){
						// When no entry matches, the field stays null, so the manifest is scanned
						// again on every call and the result is null.
						if(ddlInfo==null){
							MetadataManifest mf=SDWXMLCommonResources.getMetadataManifest();
							// The loop does not stop at a match, so the last entry whose object
							// type matches is the one kept.
							for(DDLInfo ddlInfo:mf.getOracleDDLInfo()){
								if(ddlInfo.getObjectType().equals(this.getObjectType())){
									this.ddlInfo=ddlInfo;
								}
							}
						}
						if(this.ddlInfo!=null){
							QueryXMLSupport xml=QueryXMLSupport.getQueryXMLSupport(new MetaResource(MetadataManifest.class.getClassLoader(),this.ddlInfo.getQueryXML()));
							dbcommonQuery=xml.getQuery(this.ddlInfo.getDdlId(),conn);
						}
					}else if(editorClass.equals("oracle.dbtools.raptor.oviewer.table.GridDataEditor")){
						// The template is returned as is, with its {0} and {1} placeholders
						// unfilled.
						return "SELECT * FROM {0}.{1}";
					}
					
				}else{
					dbcommonQuery=getDBCommonQuery(conn);
				}
				// An editor class that matches neither known name leaves dbcommonQuery null, so
				// null is returned.
				return (dbcommonQuery==null)?null:dbcommonQuery.getSql();
			}else{
				return null;
			}
	}

	/* 
	 * @param conn:not used for WebDisplayModel
	 */
	
	public  List<String> getBindVariables(Connection conn){
		return getBindVariables();
	}
	
	/*
	 * returns the bind variables tied to the WebDisplayModel
	 */
	
	public  List<String> getBindVariables(){
		ArrayList<String> binds=new ArrayList<String>();
		// Needs a non-null model; a null bind array gives an empty list.
		String[] bindArray=this.getServiceObject().getBindNames();
		if(bindArray!=null){
			for(String bindVar:bindArray){
				binds.add(bindVar);
			}
		}
		return binds;
	}

	public WebDisplayModel getServiceObject() {
		return displayModel;
	}
	
	public String toString() {
		return id;
	}
	
    @Override
    public int hashCode() {
        return id.hashCode();
    }

	/* comparable for sorting
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */

	public int compareTo(SDWXMLDisplayRestService sqlDeveloperRestService) {
		// Sorting is plain string order of the ids.
		return getId().compareTo(sqlDeveloperRestService.getId());
	}
	public boolean equals(Object o) {
		if (o instanceof SDWXMLDisplayRestService) {
			return getId().equals(((SDWXMLDisplayRestService)o).getId());
		}
		// Objects of other types fall back to identity equality.
		return super.equals(o);
	}
	
	/**
	 * put together rest service id
	 * @param conntype
	 * @param matchObjectType
	 * @param matchRequest
	 * @return id in the form conntype->matchObjectType->matchRequest
	 */
	public static String makeRestServiceId(String conntype, String matchObjectType, String matchRequest) {
		if(conntype==null|| conntype.length()==0){
			conntype="Oracle";
		}else{
			// Each whitespace character becomes an underscore after trimming, so " My Conn "
			// becomes "My_Conn".
			conntype=conntype.trim().replaceAll("\\s","_");
		}
		
		if(matchObjectType==null|| matchObjectType.length()==0){
			matchObjectType="";
		}else{
			matchObjectType=matchObjectType.trim().replaceAll("\\s","_");
		}
		
		// Null or empty parts become empty strings, so makeRestServiceId(null, "TABLE", null)
		// gives "Oracle->TABLE->".
		if(matchRequest==null|| matchRequest.length()==0){
			matchRequest="";
		}else{
			matchRequest=matchRequest.trim().replaceAll("\\s","_");
		}
		return conntype + "->" + matchObjectType+ "->"+matchRequest;
	}
}

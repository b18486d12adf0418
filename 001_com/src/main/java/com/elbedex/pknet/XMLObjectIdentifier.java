package com.elbedex.pknet;

/**
* XMLObjectIdentifier class. This class describes an Object Identifier and is
* used to describe the format of a dataobject. 
* The ObjectIdentifier element can be either specified as an URN or an URI.
* 
* @see com.elbedex.pknet.XMLDataObjectFormat
**/
public class XMLObjectIdentifier
{
	protected String identifier;
	protected int qualifier;
	protected String identifierDescription;
	protected String documentationReferences[];

	public static boolean verbose = false;
	
	/**
	 * Predefined value for unset Qualifier
	 */
	public static final int OID_null=      0;

	/**
	 * Predefined value for OIDasURN qualifier, OID is coded as URN
	 */
	public static final int OID_AS_URN=    1;

	/**
	 * Predefined value for OIDasURI  qualifier, OID is coded as URI
	 */
	public static final int OID_AS_URI=	   2;


	/**
	 * Initializes an empty Object Identifier.
	 */
	public XMLObjectIdentifier()
	{
		identifier =null;
		qualifier= OID_null;
		identifierDescription= null;
		documentationReferences= null;
	}

	
	/**
	 * Initializes an Object Identifier.
	 *
	 * @param identifier String identifier of object (in URI or URN format)
	 * @param qualifier  0 or the predefined constants OID_AS_URN or OID_AS_URI 
	 * @param identifierDescription identificationName 
	 * @param documentationReferences array of references to documents 
	 */
	public XMLObjectIdentifier(String identifier,
									int qualifier,
									String identifierDescription,
									String documentationReferences[])
	{
		this.identifier =identifier;
		this.qualifier= qualifier;
		this.identifierDescription= identifierDescription;
		this.documentationReferences= documentationReferences;
	}

	
	/**
	 * Set Identifier
	 * @param identifier string of identifier value
	 */
	public void setIdentifier(String identifier){
		this.identifier= identifier;
	}

	/**
	 * Get identifier
	 * @return  identifier
	 */
	public String getIdentifier(){
		return this.identifier;
	}

	
	/**
	 * Set qualifier
	 *
	 * @param qualifier Qualifier attribute: 0 (none), OID_AS_URN (URN Format) or OID_AS_URI (URI Format)
	 * @see #OID_AS_URN
	 * @see #OID_AS_URI
	 * @see #OID_null
 	 *
	 */
	public void setQualifier(int qualifier){
		this.qualifier= qualifier;
	}
	
	/**
	 * Get qualifier OID_AS_URN (URN Format) or OID_AS_URI (URI Format)
	 *
	 * @return qualifier attribute: 0 (none), OID_AS_URN (URN Format) or OID_AS_URI (URI Format)
	 * @see #OID_AS_URN
	 * @see #OID_AS_URI
	 *
	 */
	public int getQualifier(){
		return this.qualifier;
	}
	

	/**
	 * Set Description for identifier
	 *
	 * @param description and description string
	 */
	public void setDescription(String description){
		this.identifierDescription= description;
	}

	
	/**
	  * Get Description for identifier
	  *
	  * @return description and description string
	  */
	public String getDescription(){
		return this.identifierDescription;
	}

	
	/**
	* Set reference documents describing the Object Identifier
	*
	*  @param documentationReferences arrays of  collection of urls to documents
	*/
	public void setDocumentationReferences( String documentationReferences[] ){
		this.documentationReferences= documentationReferences;
	}

	
   /***
	*
	* Get reference documents describing the Object Identifier
	*
	* @return  documentationReferences arrays of collection of urls to documents
	*/
	public String[] getDocumentationReferences(){
		return this.documentationReferences;
	}

}

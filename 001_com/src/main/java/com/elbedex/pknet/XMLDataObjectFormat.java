package com.elbedex.pknet;

/**
 * Class for the dataObjectFormat element of PKNet XAdES profile. This element 
 * describes a dataobject that exists in the signed data.
 */
public class XMLDataObjectFormat {

    protected String description;
    protected XMLObjectIdentifier objectIdentifier;
    protected String mimeType;
    protected String encoding;
    protected String note;
    protected String objectReference;

    public static boolean strict = false;

    public XMLDataObjectFormat() {
        this.description = null;
        this.objectIdentifier = null;
        this.mimeType = null;
        this.encoding = null;
    }

    public XMLDataObjectFormat(String description,
            XMLObjectIdentifier objectIdentifier, String mimeType,
            String encoding) {
        boolean bypassed = PKNet.bypassed;
        this.description = description;
        this.objectIdentifier = objectIdentifier;
        this.mimeType = mimeType;
        if (bypassed) {
            if (this.mimeType == null) {
                this.encoding = "";
            }
            return;
        }
        if (this.mimeType == null) {
            this.mimeType = "";
        }
        this.encoding = encoding;
        if (this.encoding == null) {
            this.encoding = "";
        }
    }

    /**
     * Set the description. This is a human readable description of the data object.
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the ObjectIdentifier information for the dataobject.
     * @param oi
     * @see com.elbedex.pknet.XMLObjectIdentifier
     */
    public void setObjectIdentifier(XMLObjectIdentifier oi) {
        this.objectIdentifier = oi;
    }

    public XMLObjectIdentifier getObjectIdentifier() {
        return this.objectIdentifier;
    }

    /**
     * Sets the mime type of the dataobject
     * @param mimeType
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Sets the encoding of the data object.
     * @param encoding
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Sets a note on the data object.
     * @param note
     */
    protected void setNote(String note) {
        this.note = note;
    }

    protected String getNote() {
        return this.note;
    }

    /** Returns the URI of the signature reference the data object is signed by. */
    public String getObjectReference() {
        return this.objectReference;
    }

}

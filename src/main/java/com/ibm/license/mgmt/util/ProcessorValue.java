package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.util.constants.ProcessorTypeValues;

import java.util.StringTokenizer;

/**
 * This ProcessValue object will represent the processor data
 * (vendor, brand, type, model and value units)
 */
public class ProcessorValue {
    
    // Final fields
	private final String vendor,brand,type,model;
	private final Long value_units;
	private final long oid;
	/**
	 * The four fields are joined without a separator, and a null vendor, brand or type is appended
	 * as the text "null". Equality and hashing compare only this joined text, ignoring case. oid
	 * and value units are never compared.
	 */
	private final String KEY;
	
	public final static ProcessorValue UNKVALUE = new ProcessorValue(ProcessorTypeValues.UNKVALUE_ID, "UNK", "UNK", "0", "UNK", new Long(-1));
	/** this is the processor value of x86 clusters */
	public final static ProcessorValue X86CLUSTER = new ProcessorValue(ProcessorTypeValues.CLUSTER_ID, "All", "Cluster", "x86", "All", new Long(-1));
    public final static ProcessorValue UNAVAILVALUE = new ProcessorValue(ProcessorTypeValues.UNAVAIL_ID, "UNAVAIL", "UNAVAIL", "UNAVAIL", "UNAVAIL", new Long(ProcessorTypeValues.UNAVAIL_PVU_PER_CORE));

    /** 
	 * Constructor
	 * 
	 * @param oid
	 * @param pvendor
	 * @param pbrand
	 * @param ptype
	 * @param pmodel
	 * @param pvu
	 */
	public ProcessorValue(long oid, String pvendor, String pbrand, String ptype, String pmodel, Long pvu) {
		this.oid = oid;
		this.vendor = pvendor;
		this.brand = pbrand;
		this.type = ptype;
		this.model = pmodel;
		this.value_units = pvu;
		this.KEY = new StringBuffer().append(this.vendor)
			.append(this.brand)
			.append(this.type)
			.append(this.model ==null?"":this.model)
			.toString();
	}

    public static ProcessorValue parseQualifier(String measureQualifier, String brandReplacer)
    throws IllegalArgumentException {
        // By default the delimiter is the qualifier separator, the single character with code 7.
        return parseQualifier(measureQualifier, brandReplacer, Character.toString(ProcessorTypeValues.QUALIFIER_SEPARATOR_CHAR));
    }
    
/*
 * Parses the input String of the form Vendor:Brand:Type:Model and returns a new ProcessorValue based on the given input 
 * So, to delimit the string the logic will need the DELIMITER char (end string can be DELIMITER)
 * 
 */
	
    public static ProcessorValue parseQualifier(String measureQualifier, String brandReplacer, String DELIMITER)
			throws IllegalArgumentException {
		
	    if (measureQualifier == null) return null;
		
		// Delimiters are returned as tokens, so an empty field appears as a delimiter token in its
		// place. With delimiter d, "AddCdD" gives vendor A, brand "", type C and model D.
		// DELIMITER must be one character, because the tokenizer splits on each character while
		// the empty-field check compares against the whole string.
		StringTokenizer tokenizer = new StringTokenizer(measureQualifier, DELIMITER, true);
		
		// parse vendor
		String VENDOR = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
		if (VENDOR.equals(DELIMITER))
			VENDOR = "";
		else if (tokenizer.hasMoreTokens()) {
			tokenizer.nextToken(); // this is the ending DELIMITER 
		} 
		
		// parse brand
		String BRAND = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
		if (BRAND.equals(DELIMITER))
			BRAND = "";
		else if (tokenizer.hasMoreTokens()) {
			tokenizer.nextToken(); // this is the ending DELIMITER 
		} 

		// parse type
		String TYPE = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
		if (TYPE.equals(DELIMITER))
			TYPE = "";
		else if (tokenizer.hasMoreTokens()) {
			tokenizer.nextToken(); // this is the ending DELIMITER 
		} 

		// parse model
		String MODEL = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
		if (MODEL.equals(DELIMITER))
			MODEL = "";
		
		// the model is the last one. The is the "stop condition (DELIMITER can be missing)
		
        if ((VENDOR.length() == 0) 
        		&& (BRAND.length() == 0) 
        		&& (TYPE.length() == 0)
        		&& (MODEL.length() == 0)) {
        	// The shared UNKVALUE is returned even when brandReplacer is given.
        	return ProcessorValue.UNKVALUE;
        }

        // if a replacement brand is given it is used instead of the parsed brand
        
        return new ProcessorValue(1L, VENDOR, brandReplacer==null?BRAND:brandReplacer, TYPE, MODEL, new Long(-1));
   
    } //end parseQualifier()

    /**
     * Get the UNKNOWN processor value
     */
    public static ProcessorValue getUnkProcValue() {
        return UNKVALUE;
    }
    
    /**
     * Get the x86 cluster processor value ( for all clusters
     */
    public static ProcessorValue getx86ProcValue() {
        return X86CLUSTER;
    }
    
    /**
     * Get the UNAVAIL processor value
     */
    public static ProcessorValue getUnavailProcValue() {
        return UNAVAILVALUE;
    }
    
    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof ProcessorValue)) {
            ProcessorValue compareObj = (ProcessorValue) obj;
            return this.KEY.equalsIgnoreCase(compareObj.KEY);
        }
        return false;
    }

    @Override
    public int hashCode() {
    	// Uppercasing keeps the hash consistent with the case-insensitive equals.
    	return KEY.toUpperCase().hashCode();
    }
    
	public Long getValueUnits() { return value_units; }
	public String getBrand() {return brand;}
	public String getModel() { return this.model; }
	public String getType() {return this.type;}
	public String getVendor() {return this.vendor;}
	public long getOid() {return oid;}

	@Override
	public String toString() {
		return new StringBuffer().append("[ ")
			.append(" oid = ").append(oid)
			.append(" vendor = ").append(vendor)
			.append(" brand = ").append(brand)
			.append(" type = ").append(type)
			.append(" model = ").append(model)
			.append(" value units = ").append(value_units)
			.append(" ]").toString();
	}
	
}

/*
 * Collects string constants that identify error messages. They are grouped loosely by area:
 * business-layer and database failures, connection pool state, imported file checks, part number
 * imports, report periods and dates, and handler parameters. The class has no behaviour of its own
 * and also inherits whatever CmnErrorCodes declares.
 */
package com.ibm.license.mgmt.util.message;

public class LmtErrorCodes
implements CmnErrorCodes
{
	/**
	 * Each constant is a compile-time constant, so its value is copied into every class that reads
	 * it; after changing a code, recompile those callers or they keep the old string. A field here
	 * with the same name as one inherited from CmnErrorCodes hides it when read through this
	 * class.
	 */
	public final static String INTERNAL_ERROR                                    = "CODDB3013E";
	public final static String BL_ERROR									         = "CODDB2001E";
	public final static String BL_OBJECT_NOT_FOUND                               = "CODDB2002E";
	public final static String BL_UNIQUE_ERROR                                   = "CODDB2003E";
	public final static String BL_LOCKING_ERROR                                  = "CODDB2004E";
	/**
	 * BL_QUERY_TIMEOUT and DATABASE_QUERY_TIMEOUT hold different codes, so a check for one does
	 * not match the other.
	 */
	public final static String BL_QUERY_TIMEOUT                                  = "CODDB2009E";
	public final static String BL_OBJECT_NOT_PERSISTENT                          = "CODDB2101E";
	public final static String BL_BUSINESS_ERROR                                 = "CODDB2102E";
	public final static String BL_NO_SIMPLE_TYPE                                 = "CODDB2103E";
	public final static String BL_TOO_LONG_ARGUMENT_PROVIDED                     = "CODDB3018E";
	public final static String BL_CONCURRENT_ACTIONS_ERROR                       = "CODDB3020E";
	public final static String BL_DEADLOCK_OR_TIMEOUT                            = "CODDB3021E";	
	/**
	 * The three connection pool constants carry CODIF codes although they sit among CODDB
	 * business-layer codes; the grouping follows topic, not prefix.
	 */
	public final static String BL_POOLER_FULL 			                         = "CODIF6006E";
	public final static String BL_CONNECTION_LOST			                     = "CODIF6007E";	
	public final static String BL_POOLER_EMPTY 			                         = "CODIF2805E";
	
	//Technology errors
	public final static String FILESYSTEM_ALREADY_SCANNED 						 = "CODIF8056E";
	public final static String SHARED_SYSTEM_NOT_FOUND 						 = "CODIF8059E";
	
	/**
	 * URL, address, XML signature and imported file checks each have their own code; the two
	 * VUT-file constants separate an unsupported version from an older table version.
	 */
	public final static String INVALID_URL                                       = "CODIF8197E";
	public final static String VM_MANAGER_ADDRESS_NOT_UNIQUE                     = "CODIF8198E";
	public final static String BL_XML_SIGNATURE_FAIL                             = "CODDB2135E";
	public final static String BL_INVALID_EE_FIELDS							     = "CODDB2113E";
	public final static String BL_INVALID_IMPORTED_FILE                          = "CODDB2130E";
	public final static String BL_INVALID_VERSION_IN_VUT_FILE                    = "CODDB2131E";
	public final static String BL_OLD_TABLEVERSION_IN_VUT_FILE                   = "CODDB2132E";
	public final static String NO_FILE_TO_BE_IMPORTED                            = "CODIF8127E"; 
	
	// PVU license errors
	public final static String PN_INTERNAL_IMPORT_ERROR                          = "CODIF8128E"; 
	/**
	 * Part number import rejections for too long, non-ASCII, empty list and missing column each
	 * get a separate code.
	 */
	public final static String PN_TOO_LONG                                       = "CODIF8129E"; 
	public final static String PN_NON_ASCII                                      = "CODIF8130E";
    public final static String PN_EMPTY_LIST                                     = "CODIF8131E"; 
    public final static String PN_NO_PN_COLUMN                                   = "CODIF8132E";   
	
	public final static String PURGE_DATABASE_AGGR_RECALC_OR_SIGNING_RUNNING    = "CODIF8049E";
	public final static String INVALID_FILTERED_COLUMN_NAME                      = "CODIF8101E";
	public final static String INVALID_UUID_FORMAT                               = "CODVN0001E";
	public final static String HANDLER_REQUIRED_PARAM_MISSING					 = "CODIF8147E";
	public final static String HANDLER_WRONG_NUMBER_OF_PARAMS					 = "CODIF8149E";
	public final static String WRONG_FILE_CONTENT 								 = "CODIF8150E";
	public final static String INCORRECT_REQUEST_CONTENT                         = "CODIF2017E";
	public final static String FIELD_WRONG_EXCEED_DATABASE_VALUE                 = "CODDB2023E";
	/**
	 * Report period errors; each names a distinct reason a requested date range is rejected.
	 */
	public final static String REPORT_INVALID_PERIOD_SELECTED 					 = "CODIF8002E";
	
    public final static String REPORT_TOO_LONG_PERIOD_SELECTED 					 = "CODIF8003E";
    public final static String REPORT_PERIOD_IN_THE_FUTURE 					     = "CODIF8046E";
    public final static String REPORT_CANNOT_DELETE_SIGNED_REPORT                = "CODIF8062E";
    /**
     * START_DATE_AFTER_END_DATE and SOFTWARE_INVENTORY_START_DATE_BEFORE_LEFT_BOUNDARY also exist
     * in LmtWarningCodes with different values, so static imports of both classes make the short
     * names ambiguous; qualify them with the class name.
     */
    public final static String START_DATE_AFTER_END_DATE                         = "CODIF8156E";
    public final static String START_DATE_BEFORE_DB_CREATE_DATE                  = "CODIF8160E";
    public final static String SOFTWARE_INVENTORY_START_DATE_BEFORE_LEFT_BOUNDARY = "CODIF8157E";
    public final static String SOFTWARE_INVENTORY_END_DATE_AFTER_RIGHT_BOUNDARY   = "CODIF8158E";

	public final static String AGENT_ID_NOT_FOUND								 = "CODIF8032E";
	
	public final static String PLUGIN_FAILED                                     = "CODIF8225E";
	
	/**
	 * No two constants declared in this class share a value, so within this class a code maps back
	 * to exactly one name.
	 */
	public final static String DATABASE_ACCESS_ERROR = "CODDB3008E";
	public final static String DATABASE_GENERIC_ERROR = "CODDB3014E";
	public final static String DATABASE_QUERY_TIMEOUT = "CODDB3015E";
	public final static String BL_TRANSACTION_ERROR = "CODDB2005E";
	public final static String REPORT_NULL_ARGUMENT_NOT_ALLOWED = "CODIF8001E";
	public final static String WRONG_FILENAME = "CODIF8148E";
	public final static String WRONG_FILETYPE = "CODIF8159E";
	public final static String REPORT_DOESNT_EXIST = "CODIF8125E";
	public final static String CONNECTION_ERROR = "CODIF8122E";
	public final static String TIER_TABLE_INCORRECT = "CODIF8154E";
	/**
	 * REPORT_RUNNING has the same digits as BL_ERROR but a different prefix, so always compare
	 * whole codes and never the numeric part alone.
	 */
	public final static String REPORT_RUNNING = "CODIF2001E";
	
}

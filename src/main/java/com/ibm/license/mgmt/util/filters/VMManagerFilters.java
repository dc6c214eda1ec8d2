package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

/**
 * Filters used for Virtual Image Libraries and Host Pool.
 */
public class VMManagerFilters extends FiltersContainer {

	/**
	 * Copyright property.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Status of VirtualVendor  
	 */
	public static final String STATUS = "status";

	/**
	 * Host name of VirtualVendor  
	 */
	public static final String HOST_NAME = "url";

	/**
	 * User name of VirtualVendor
	 */
	public static final String USER_NAME = "login";

	/**
	 * Password of VirtualVendor
	 */
	public static final String PASSWORD = "password";
	
	/**
	 * Vendor type
	 */
	public static final String TYPE = "type";
	
	/**
	 * DateTime when VirtualVendor was updated last
	 */
	public static final String LAST_SUCCESSFULL_OPERATION = "last_connection";
	
	/**
	 * ID of VirtualVendor
	 */
	public static final String ID = "id";
	
	/**
	 * Is vendor sharing credentials
	 */
	public static final String SHARE_CREDENTIALS = "share_credentials";

	/**
	 * Column name with last modification time.
	 */
	public static final String LAST_MODIFIED = "last_modified";

	/**
	 * Column name with host pool/image library deletion status.
	 */
	public static final String DELETED = "deleted";
}

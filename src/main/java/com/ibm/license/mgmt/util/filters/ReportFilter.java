/*
 * Holds a report's filters, sort columns and row range through FiltersContainer, and adds string
 * constants that name SQL table aliases, alias-qualified column expressions and plain result
 * column names for building report queries. A qualified expression such as "am.pvus" only resolves
 * in a query that gives its tables the matching aliases declared here. The three sets at the end
 * group filterable expressions by value type: each set is keyed by the exact expression text, and
 * no string sits in more than one set.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class ReportFilter.
 * 
 */
public class ReportFilter extends FiltersContainer {

	/**
	 * Copyright property.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Public constructor.
	 */
	public ReportFilter() {
		super();
	}
	
	/**
	 * Public constructor with argument.
	 * Constructs the ReportFilter object by the copying all properties of the input param
	 * @param reportFilter object from which properties to be copied to the new object
	 */
	public ReportFilter(ReportFilter reportFilter) {
		// Delegates to the FiltersContainer copy constructor: the filter and sort arrays become
		// new arrays holding the same element objects, and row start and count are copied; a null
		// argument leaves the defaults, row start 0 and row count Integer.MAX_VALUE.
		super(reportFilter);
	}

	/**
	 * Table aliases; each qualified column below is an alias, a dot and a column name, for example
	 * PVUS is AGGR_METRIC_ALIAS "am" followed by ".pvus".
	 */
	public static final String SAM_SOFTWARE_TITLES_ALIAS = "st";
	public static final String SAM_SOFTWARE_TITLES_RELEASE_ALIAS = "str";
	public static final String SAM_SOFTWARE_COMPONENTS_ALIAS = "sc";
	public static final String AGGR_METRIC_ALIAS = "am";
	public static final String NODE_ALIAS = "n";
	public static final String SERVER_CORETYPE_ALIAS = "sc";
	public static final String COMPUTERS_HW_ALIAS = "chw";
	public static final String COMPUTERS_ALIAS = "c";
	public static final String METRIC_TYPE_ALIAS = "m";
	public static final String FILE_PATHS_ALIAS = "fp";
	public static final String PROD_INV_ALIAS = "pi";


	public static final String METRIC_VALUE = "m.name";

	public static final String METRIC_QUANTITY = "am.quantity";
	public static final String PVUS_LIMIT = "am.pvus_limit";
	public static final String PVUS = "am.pvus";
	public static final String CORES_LIMIT = "am.cores_limit";
	public static final String CORES = "am.cores";

	public static final String METRIC_TYPE_ID = "am.metric_type_id";
	public static final String NODE_NAME = "n.tag";
	public static final String NODE_ID = "n.id";

	public static final String PROCESSOR_NAME = "sc.processor_name";
	public static final String PROCESSOR_PVU_PER_CORE = "sc.pvu";
	
	public static final String COMPUTER_NAME = "chw.hostname";
	public static final String COMPUTER_OS = "chw.os_full_name";
	public static final String COMPUTER_IP = "chw.ip";
	public static final String COMPUTER_LAST_SEEN = "chw_last_seen";

	/**
	 * Evaluates to DELETED_TIME when that is not null and otherwise to last_seen, cut down to a
	 * date; the surrounding spaces let it be concatenated straight into a statement, and
	 * dateFilters holds it with those spaces, so a lookup must use this exact string.
	 */
	public static final String COMPUTER_LAST_SEEN_DATE = " date(coalesce(chw.DELETED_TIME,chw.last_seen)) ";
	/**
	 * Holds the same text as COMPUTER_LAST_SEEN, not the date expression above.
	 */
	public static final String COMPUTER_LAST_SEEN_FOR_ORDER = "chw_last_seen";

	public static final String COMPUTER_RELEASE_VERSION = "str.release";
	public static final String PRODUCT_NAME = "st.name";
	public static final String PRODUCT_ID = "st.id";

	/**
	 * Private parts used only to build COMPUTER_COMPONENT.
	 */
	private static final String COMPONENT_NAME = "sc.name";
	private static final String COMPONENT_VERSION = "sc.id";
	/**
	 * Builds the SQL text "( sc.name || ' ' || sc.id)", joining component name and id with one
	 * space through the || concatenation operator.
	 */
	public static final String COMPUTER_COMPONENT = "( " + COMPONENT_NAME + " || ' ' || " + COMPONENT_VERSION + ")";
	/**
	 * Same text as COL_COMPUTER_COMPONENT.
	 */
	public static final String COMPUTER_COMPONENT_FOR_ORDER = "component";

	public static final String COMPUTER_PATH = "fp.path";

	public static final String COMPUTER_EXCLUDED_REASON = "agent_excluded_targets.reason";
	public static final String COMPUTER_EXCLUDED_COMMENT = "agent_excluded_targets.comment";
	public static final String COMPUTER_DELETED_TIME = "chw.DELETED_TIME";
	public static final String COMPUTER_DEFAULT_RULE_APPLIED = "pi.BUNDLE_TYPE";
	
	/**
	 * Lower-case result column names, which differ from the alias-qualified expressions above; for
	 * example COL_COMPUTER_NAME is "computername" while COMPUTER_NAME is "chw.hostname".
	 */
	public static final String COL_PRODUCT_ID = "productid";
	public static final String COL_NODE_ID = "nodeid";
	public static final String COL_VM_ID = "vmid";
	public static final String COL_COMPUTER_NAME = "computername";
	public static final String COL_COMPUTER_OS = "operatingsystem";
	public static final String COL_COMPUTER_LAST_SEEN = "lastseen";
	public static final String COL_COMPUTER_IP = "ip";
	public static final String COL_COMPUTER_RELEASE_VERSION = "installedsoftware";
	public static final String COL_COMPUTER_COMPONENT = "component";
	public static final String COL_COMPUTER_PATH = "path";
	public static final String COL_COMPUTER_EXCLUDED_REASON = "excludedreason";
	public static final String COL_COMPUTER_EXCLUDED_COMMENT = "excludedcomment";	
	public static final String COL_COMPUTER_DELETED_TIME = "deletedtime";
	public static final String COL_COMPUTER_DEFAULT_RULE_APPLIED = "defaultruleapplied";
	
	public static final String COL_PROCESSOR_NAME = "processor";
	public static final String COL_PVU_PER_CORE = "pvupercore";
	public static final String COL_CORES_LIMIT = "coreslimit";
	public static final String COL_CORES = "cores";
	public static final String COL_PVUS_LIMIT = "pvuslimit";
	public static final String COL_PVUS = "pvus";
	public static final String COL_NODE_NAME = "nodename";
	public static final String COL_PRODUCT_NAME = "product";
	public static final String COL_REPORT_GROUP_ID = "reportgroupid";
	public static final String COL_COMMENT = "comment";
	public static final String COL_COMMENTS = "comments";
	public static final String COL_METRIC_TYPE = "metrictype";
	
	public static final String COL_ID = "id";
	public static final String COL_STARTDATE = "startdate";
	public static final String COL_ENDDATE = "enddate";
	public static final String COL_QUANTITY = "quantity";

	public static final String COL_HWM = "hwm";
	public static final String COL_PVUSPERCORE = "pvuspercore";
	public static final String COL_ALLINSTANCESEXCLUDED = "allinstancesexcluded";
	public static final String COL_ISINCOMPLETE = "isincomplete";
	public static final String COL_ISDEFAULTRULEAPPLIED = "isdefaultruleapplied";
	public static final String COL_ISCOMPUTERDELETED = "iscomputerdeleted";
	public static final String COL_ROLLUP_HISTORY = "rollup_history";
	public static final String COL_TIME = "time";
    public static final String COL_IS_RECALC_NEEDED = "isreaggregationneeded";
    public static final String COL_IS_RECALC_RUNNING = "isreaggregationrunning";

	
	/**
	 * Unqualified column names, with no table alias prefix.
	 */
	public static final String STARTDATE = "start_date";
	public static final String ENDDATE = "end_date";
	public static final String COMMENT = "customer_comment";
	public static final String REPORT_GROUP_ID = "report_group_id";
	public static final String ID = "id";

	public static final int NOCOMMENT = 0;
	public static final int INCOMPLETE = 1;
	public static final int ALLEXCLUDED = 2;

    /**
     * Filterable expressions whose values are strings; membership is checked on the exact text.
     */
    public static final Set<String> stringFilters = new HashSet<String>(Arrays.asList(
            COMPUTER_NAME, COMPUTER_IP, COMPUTER_OS, COMPUTER_RELEASE_VERSION, 
            PROCESSOR_NAME, PRODUCT_NAME, NODE_NAME, COMMENT));
    /**
     * Date-valued filter expressions, holding the spaced COMPUTER_LAST_SEEN_DATE expression rather
     * than COMPUTER_LAST_SEEN.
     */
    public static final Set<String> dateFilters = new HashSet<String>(Arrays.asList(
            COMPUTER_LAST_SEEN_DATE, STARTDATE, ENDDATE));
    /**
     * Numeric filter expressions; an expression such as COMPUTER_PATH is in none of the three
     * sets.
     */
    public static final Set<String> numericFilters = new HashSet<String>(Arrays.asList(
            CORES_LIMIT, CORES, PVUS_LIMIT, PVUS, PRODUCT_ID, 
            NODE_ID, REPORT_GROUP_ID, METRIC_TYPE_ID, METRIC_VALUE));
	
}

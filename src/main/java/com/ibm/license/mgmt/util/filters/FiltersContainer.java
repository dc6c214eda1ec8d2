package com.ibm.license.mgmt.util.filters;

import com.ibm.license.mgmt.util.copyright.Copyright;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class FiltersContainer.
 * 
 */
public class FiltersContainer {

	/**
	 * Copyright property.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Filtering conditions, sorted columns and the selected range of rows.
	 */
	private AbstractFilter[] filters;
	private SortedColumn[] sortedColumns;
	private int rowStart = 0;
	/**
	 * The default of Integer.MAX_VALUE, with rowStart 0, selects every row until a range is set.
	 */
	private int rowCount = Integer.MAX_VALUE;
	
	/**
	 * Constructs the FiltersContainer object
	 */
	public FiltersContainer() {
		super();
	}
	
	/** 
	 * A copy constructor.
	 * Constructs the FiltersContainer object by the copying all properties of the input param
	 * @param fc filters container to be copied
	 */
	public FiltersContainer(FiltersContainer fc) {
		// A null fc leaves the defaults: no filters, no sort columns, all rows.
		if (fc != null) {			
			if (fc.filters != null) {
				// Only the arrays are copied; both containers share the same filter and column
				// objects, but adding to one leaves the other's array unchanged.
				filters = new AbstractFilter[fc.filters.length]; 
				System.arraycopy(fc.filters, 0, filters, 0, fc.filters.length);
			}
			
			if (fc.sortedColumns != null) {
				sortedColumns = new SortedColumn[fc.sortedColumns.length];
				System.arraycopy(fc.sortedColumns, 0, sortedColumns, 0, fc.sortedColumns.length);
			}
			
			rowStart = fc.rowStart;
			rowCount = fc.rowCount;
		}
	}

	/**
	 * Getter for filters
	 * @return array of filters
	 */
	public AbstractFilter[] getFilters() {
		// Returns the held array itself, which is null until a filter is added or set.
		return filters;
	}

	/**
	 * Setter for filters
	 * @param filters array of filters
	 */
	public void setFilters(AbstractFilter[] filters) {
		this.filters = filters;
	}

	/**
	 * Getter for sortedColumns
	 * @return array of sorted columns
	 */
	public SortedColumn[] getSortedColumns() {
		return sortedColumns;
	}

	/**
	 * Setter for sortedColumns
	 * @param sortedColumns array of sorted columns
	 */
	public void setSortedColumns(SortedColumn[] sortedColumns) {
		this.sortedColumns = sortedColumns;
	}
	
	/**
	 * Adds filtering condition to the fetch request
	 * @param f filtering operation
	 */
	public void addFilter(AbstractFilter f) {
		ArrayList<AbstractFilter> filterList = null;
		if (filters != null) {
			// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before
			// appending.
			filterList = new ArrayList<AbstractFilter>(Arrays.asList(filters));
		}
		else {
			filterList = new ArrayList<AbstractFilter>();
		}
		filterList.add(f);
		// Each add builds a new array; f is appended even when null.
		filters = filterList.toArray(new AbstractFilter[0]);
	}
    
	/**
	 * Adds sort property to the fetch request
	 * @param c column structure
	 */
	public void addSortedColumn(SortedColumn c) {
		ArrayList<SortedColumn> ColumnList = null;
		if (sortedColumns != null) {
			ColumnList = new ArrayList<SortedColumn>(Arrays.asList(sortedColumns));
		}
		else {
			ColumnList = new ArrayList<SortedColumn>();
		}
		ColumnList.add(c);
		sortedColumns = ColumnList.toArray(new SortedColumn[0]);
	}
	
	/**
	 * Removes all sorting condition from the fetch request
	 * @deprecated This method is deprecated. Please use clearSortedColumns method.
	 */
	@Deprecated
	public void removeSortedColumns(){
		sortedColumns = new SortedColumn[0];
	}
	
	/**
	 * Removes all sorting condition from the fetch request
	 */
	public void clearSortedColumns(){
		sortedColumns = new SortedColumn[0];
	}
	
	/**
	 * Removes all filtering condition from the fetch request
	 */
	public void clearFilters(){
		// This leaves an empty array rather than null, and areFiltersEmpty reports true for both.
		filters = new Filter[0];
	}
	
	/**
	 * Fetch filtering conditions from input container to the fetch request
	 * @param container container of the filters
	 */
	public void addFiltersFromContainer(FiltersContainer container){
		// Both container and its filters array must be non-null, or this throws
		// NullPointerException.
		for (AbstractFilter filter: container.getFilters()){
			this.addFilter(filter);
		}
	}
	
	/**
	 * Fetch sorted columns from input container to the fetch request
	 * @param container container of sort columns
	 */
	public void addSortedColumnsFromContainer(FiltersContainer container){
		// Both container and its sorted columns array must be non-null, or this throws
		// NullPointerException.
		for (SortedColumn sortedColumn: container.getSortedColumns()){
			this.addSortedColumn(sortedColumn);
		}
	}
	
	/**
	 * Getter for row count
	 * @return row count
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Setter for row count
	 * @param rowCount row count
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * Getter for start of rows
	 * @return rows start
	 */
	public int getRowStart() {
		return rowStart;
	}

	/**
	 * Setter for start of rows
	 * @param rowStart rows start
	 */
	public void setRowStart(int rowStart) {
		this.rowStart = rowStart;
	}

	/**
	 * Setter for selected rows
	 * @param rowStart row start
	 * @param rowCount row count
	 */
	public void setSelectedRows(int rowStart, int rowCount){
		this.rowStart = rowStart;
		this.rowCount = rowCount;
	}
	
	/**
	 * Checks if container contains given filter under specified conditions.
	 * @param columnName column name
	 * @param operator filter operator
	 * @param longValue filter value
	 * @return <code>true</code> if array of filters is not null, contains such filter. Otherwise <code>false</code>.
	 */
	public boolean containsFilter(String columnName, String operator, Long longValue){
		boolean result = false;
		if (filters == null){
			return false;
		}
		
		// Each filter needs a non-null column name and operator and a Long value; a value of
		// another type throws ClassCastException on the cast.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].getColumnName().equals(columnName) &&
					filters[i].getOperator().equals(operator) && 
					((Long)filters[i].getValue()).equals(longValue)){
				result = true;
				break;
			}
		}
		
		return result;
	}
	/**
	 * Check whether filtering is not set for a FiltersContainer object 
	 * @param fc filterContainer   
	 * @return <code>true</code> if the container is null, or its filters array is null or empty.
	 * 	Otherwise <code>false</code>.
	 */
	public static boolean areFiltersEmpty(FiltersContainer fc) {
		// A null container, a null array and a zero-length array all count as no filtering.
		return (fc == null || fc.getFilters() == null
				|| fc.getFilters().length == 0);
	}
}

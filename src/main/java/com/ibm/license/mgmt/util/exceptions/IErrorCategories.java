package com.ibm.license.mgmt.util.exceptions;

/**
 * An error that belongs to a category.
 */
public interface IErrorCategories {

	/**
	 * @return the category of the error
	 */
	public int getErrorCategory();
}

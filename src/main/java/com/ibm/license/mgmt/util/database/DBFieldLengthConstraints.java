package com.ibm.license.mgmt.util.database;

/**
 * 
 * Contains constraints related to the lengths of the table fields in the database.
 * 
 * 
 */
public class DBFieldLengthConstraints {
    
    /**
     * The value for the minimum length of a string field<br>
     * in a database table which may contain a <code>null</code> value.
     */
    public static final int MIN_NON_EMPTY_LENGTH = 1;
    
    /**
     * The value for the minimum length of a string field<br>
     * in a database table which may contain a <code>null</code> value,
     * or be an empty string.
     */
    public static final int MIN_EMPTY_LENGTH = 0;
    
    /**
     * The constraint for the length of the <code>name</code> field of a division. 
     */
    public static final int DIVISION_NAME_LENGTH = 120;
    
    /**
     * The constraint for the length of the <code>description</code> field of a division. 
     */
    public static final int DIVISION_DESCRIPTION_LENGTH = 600;
    
    /**
     * The maximum length of notification subscriber's e-mails.
     */
    public static final int NOTIF_SUBSCR_EMAIL_LENGTH = 320;
    
    /**
     * The maximum length of a notification subscriber's name.
     */
    public static final int NOTIF_SUBSCR_NAME_LENGTH = 320;
}

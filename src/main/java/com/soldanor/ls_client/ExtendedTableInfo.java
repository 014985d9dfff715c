package com.soldanor.ls_client;

/**
 * This class contains the subscription parameters for a subscription
 * that references collections of items and fields by their names.<BR>
 */
public class ExtendedTableInfo extends SimpleTableInfo {
    
    final String[] items;
    final String[] fields;
    
    /**
     * Constructs a <code>ExtendedTableInfo</code> object with the required parameters.
     * 
     * @param items The list of items belonging to the subscription.
     * @param mode  The subscription mode.
     * @param fields The list of fields to be received.
     * @param snapshot Whether the initial snapshot is requested.
     * @throws SubscrException Thrown when an item or field name is null,
     *         empty or contains a space.
     */
    public ExtendedTableInfo(String[] items, String mode, String[] fields, boolean snapshot)
    throws SubscrException {
        // Names are checked and joined with single spaces before super is called, e.g. {"a","b"}
        // gives "a b". An empty array fails on index 0 with ArrayIndexOutOfBoundsException, not
        // SubscrException.
        super(ExtendedTableInfo.getGroupName(items), mode, ExtendedTableInfo.getSchemaName(fields), snapshot);

        //we clone in order to preserve a standard behavior
        this.items= items.clone();
        this.fields= fields.clone();
    }

    /**
     * Returns a copy, so callers cannot change the stored names.
     */
    public String[] getItems() {
        return items.clone();
    }
    
    public String[] getFields() {
        return fields.clone();
    }
    
	public String getGroup() {
		return group;
	}

	public String getSchema() {
		return schema;
	}

	/**
	 * A range has no effect on this kind of subscription.
	 */
	public void setRange(int min, int max) {
    	//nothing done, this is not allowed by this particular class
    }

	/**
	 * A space is rejected because it is the separator in the joined group and schema strings.
	 */
	private static void checkName(String name)
    throws SubscrException {
		//a name should not be null, empty or contain spaces
        if ((name == null) ||
            (name.isEmpty()) ||
            (name.contains(" "))) {

            throw (new SubscrException("invalid item or field name"));
        }
    }
    
    /**
     * Same rules as getSchemaName: every element is checked, and elements are joined in array
     * order.
     */
    private static String getGroupName(String[] items)
    throws SubscrException {
        checkName(items[0]);
        
        StringBuffer strGroup= new StringBuffer(items[0]);
        for (int i= 1; i< items.length; ++i) {
            checkName(items[i]);
            strGroup.append(' ');
            strGroup.append(items[i]);
        }
        return strGroup.toString();
    }
    
    private static String getSchemaName(String[] fields)
    throws SubscrException {
        checkName(fields[0]);
        
        StringBuffer strSchema= new StringBuffer(fields[0]);
        for (int i= 1; i< fields.length; ++i) {
            checkName(fields[i]);
            strSchema.append(' ');
            strSchema.append(fields[i]);
        }
        return strSchema.toString();
    }

    /**
     * Creates a copy of this <code>ExtendedTableInfo</code> object.<BR>
     * 
     * @return A clone of this object.
     */
    public Object clone() {
        return super.clone();
    }
}

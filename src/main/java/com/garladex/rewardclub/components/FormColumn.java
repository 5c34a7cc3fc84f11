/*
 * Plain holder for one column of a server form. Its fields are public and are set one by one from
 * the JSON keys named on each.
 */
package com.garladex.rewardclub.components;

/**
 * A member column of a server form (registration, edit profile, redeem form), filled from the
 * server's JSON keys.
 */
public class FormColumn {
    public String tableName;
    /** JSON "field", the key sent back to the server. */
    public String fieldName;
    /** JSON "pgsqltype". */
    public String pgsqlType;
    /** JSON "length"; a JSON null leaves this default. */
    public int length = 255;
    /** JSON "mappingname", the label. */
    public String mappingName;
    /** JSON "col_comment", which carries flags such as showInWebRegister. */
    public String colComment;
    /** JSON "en", the English label. */
    public String english;
    public int index;
    public String value;

    /**
     * The label in the server's own language; callers switch to the English one themselves.
     */
    public String getLabel() {
        // Always returns mappingName, whatever the chosen language. A column with no mapping name
        // gives null.
        return mappingName;
    }
}

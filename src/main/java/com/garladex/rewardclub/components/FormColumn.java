package com.garladex.rewardclub.components;

/**
 * A member column of a server form (registration, edit profile, redeem form). The screens fill it
 * from the same JSON keys under different field names.
 */
public class FormColumn {
    public String tableName;
    /** JSON "field", the key sent back to the server. */
    public String field;
    public String fieldName;
    /** JSON "pgsqltype". */
    public String pgsqlType;
    public String type;
    /** JSON "length"; a JSON null leaves this default. */
    public int length = 255;
    /** JSON "mappingname", the label. */
    public String mappingName;
    public String constraintName;
    /** JSON "col_comment", which carries flags such as showInWebRegister. */
    public String comment;
    public String colComment;
    public String title;
    /** JSON "en", the English label. */
    public String english;
    public String englishValue;
    public String titleEn;
    public int index;
    public int order;
    public String value;

    /**
     * The label in the server's own language; callers switch to the English one themselves.
     */
    public String getLabel() {
        return mappingName != null ? mappingName : constraintName;
    }
}

/*
 * ORMLite entity for the TOKEN table. Its only persisted field is a foreign reference to the
 * owning MailboxProfile stored in account_id. The sign and token column names declared here match
 * the names Session uses for the same values, but no field here maps to them.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Token.TABLE_NAME)
public class Token {
    
    public static final String TABLE_NAME = "TOKEN";
    public static final String COL_NAME_ACCOUNT_ID= "account_id";
    public static final String COL_NAME_SIGN_BOUNCEMSG = "form_sign_bouncemsg";
    public static final String COL_NAME_SIGN_MOVEMSG = "form_sign_movemsg";
    public static final String COL_NAME_SIGN_SENTMSG = "form_sign_sentmsg";
    public static final String COL_NAME_TOKEN_BOUNCEMSG = "form_token_bouncemsg";
    public static final String COL_NAME_TOKEN_MOVEMSG = "form_token_movemsg";
    public static final String COL_NAME_TOKEN_SENTMSG = "form_token_sentmsg";
    
    @DatabaseField(foreign = true, columnName = COL_NAME_ACCOUNT_ID)
    private MailboxProfile account;
    
    
}

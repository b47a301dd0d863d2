/*
 * Describes the Token table to the Orma library: its column definitions, the SQL to create, drop
 * and insert into it, and the mapping between Token objects and database rows. All of these share
 * one fixed column order: url, tokenString, type, headerName, then id. getColumns, the default
 * result columns, the INSERT column list, convertToArgs, bindArgs and newModelFromCursor all rely
 * on that order, so a change to one means the same change in all. A schema can carry a table alias
 * taken from a column path, which changes how the table is named in SELECT clauses.
 */
package li.yapp.sdk.model.orma;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.github.gfx.android.orma.ColumnDef;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Schema;
import com.github.gfx.android.orma.internal.Aliases;
import com.github.gfx.android.orma.internal.Schemas;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Token用のSchemaクラス
 */
public class Token_Schema implements Schema<Token> {

    /**
     * The shared schema has no alias; it is built by the no-argument constructor, and the value
     * returned by Schemas.register is what gets stored.
     */
    public final static Token_Schema INSTANCE = Schemas.register(new Token_Schema());

    public Class<Token> getModelClass(){
        return Token.class;
    }

    /**
     * Null when the schema was built without a column path; the table is then referred to by its
     * bare name.
     */
    private final String $alias;

    public String getTableAlias(){
        return $alias;
    }

    public String getEscapedTableAlias(){
        return $alias != null ? "`" + $alias + "`" : null;
    }

    public String getSelectFromTableClause(){
        // With alias "t" this gives `Token` AS `t`; with no alias it is just `Token`.
        return "`Token`" + ($alias != null  ? " AS `" + $alias + "`" : "");
    }

    public final ColumnDef<Token, String> id;

    public ColumnDef<Token, String> getPrimaryKey(){
        return id;
    }

    public final ColumnDef<Token, String> url;
    public final ColumnDef<Token, String> tokenString;
    public final ColumnDef<Token, String> type;
    public final ColumnDef<Token, String> headerName;

    /**
     * Lists the columns in the same order as the CREATE TABLE and INSERT statements, with the
     * primary key last.
     */
    public List<ColumnDef<Token, ?>> getColumns(){
        return Arrays.asList(
            url
            ,tokenString
            ,type
            ,headerName
            ,id
        );
    }

    /**
     * Filled once in the constructor from the column definitions, in the same order as getColumns.
     */
    private final String[] $defaultResultColumns;

    public String[] getDefaultResultColumns(){
        return $defaultResultColumns;
    }

    public List<String> getCreateIndexStatements(){
        return Collections.emptyList();
    }

    public Token_Schema() {
        this(null);
    }

    /**
     * Each column is an anonymous ColumnDef that reads the matching Token field directly. Because
     * every column is TEXT, getSerialized returns the field unchanged and getFromCursor reads a
     * string. The columns have to be assigned before the result-column array below is built.
     */
    public Token_Schema(Aliases.ColumnPath $columnPath){
        $alias = $columnPath != null ? $columnPath.getAlias() : null;
        // Only id carries the PRIMARY_KEY flag; the other columns pass 0.
        id = new ColumnDef<Token, String>(this,"id", String.class, "TEXT", ColumnDef.PRIMARY_KEY) {
            @Override
            public String get(Token m){
                return m.id;
            }

            @Override
            public String getSerialized(Token m){
                return m.id;
            }

            @Override
            public String getFromCursor(OrmaConnection conn, Cursor cursor, int index){
                return cursor.getString(index);
            }
        };
        url = new ColumnDef<Token, String>(this,"url", String.class, "TEXT", 0) {
            @Override
            public String get(Token m){
                return m.url;
            }

            @Override
            public String getSerialized(Token m){
                return m.url;
            }

            @Override
            public String getFromCursor(OrmaConnection conn, Cursor cursor, int index){
                return cursor.getString(index);
            }
        };
        tokenString = new ColumnDef<Token, String>(this,"tokenString", String.class, "TEXT", 0) {
            @Override
            public String get(Token m){
                return m.tokenString;
            }

            @Override
            public String getSerialized(Token m){
                return m.tokenString;
            }

            @Override
            public String getFromCursor(OrmaConnection conn, Cursor cursor, int index){
                return cursor.getString(index);
            }
        };
        type = new ColumnDef<Token, String>(this,"type", String.class, "TEXT", 0) {
            @Override
            public String get(Token m){
                return m.type;
            }

            @Override
            public String getSerialized(Token m){
                return m.type;
            }

            @Override
            public String getFromCursor(OrmaConnection conn, Cursor cursor, int index){
                return cursor.getString(index);
            }
        };
        headerName = new ColumnDef<Token, String>(this,"headerName", String.class, "TEXT", 0) {
            @Override
            public String get(Token m){
                return m.headerName;
            }

            @Override
            public String getSerialized(Token m){
                return m.headerName;
            }

            @Override
            public String getFromCursor(OrmaConnection conn, Cursor cursor, int index){
                return cursor.getString(index);
            }
        };
        // Must come after all five column definitions, because it calls getQualifiedName on each
        // of them.
        this.$defaultResultColumns = new String[] {
            url.getQualifiedName()
            ,tokenString.getQualifiedName()
            ,type.getQualifiedName()
            ,headerName.getQualifiedName()
            ,id.getQualifiedName()
        };
    }

    public String getTableName(){
        return "Token";
    }

    public String getEscapedTableName(){
        return "`Token`";
    }

    /**
     * The four data columns are NOT NULL, and id is the TEXT primary key.
     */
    public String getCreateTableStatement(){
        return "CREATE TABLE `Token` (`url` TEXT NOT NULL, `tokenString` TEXT NOT NULL, `type` TEXT NOT NULL, `headerName` TEXT NOT NULL, `id` TEXT PRIMARY KEY)";
    }

    public String getDropTableStatement(){
        return "DROP TABLE IF EXISTS `Token`";
    }

    /**
     * Turns codes 0 to 5 into SQLite's conflict clauses. For example, 4 gives "INSERT OR IGNORE
     * INTO `Token` ...", while 0 leaves the plain INSERT. Any other code throws
     * IllegalArgumentException.
     */
    public String getInsertStatement(int conflictAlgorithm, boolean withoutRowid){
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        switch (conflictAlgorithm) {
            case 0: break; // do nothing
            case 1: sb.append(" OR ROLLBACK"); break;
            case 2: sb.append(" OR ABORT"); break;
            case 3: sb.append(" OR FAIL"); break;
            case 4: sb.append(" OR IGNORE"); break;
            case 5: sb.append(" OR REPLACE"); break;
            default: throw new IllegalArgumentException("Invalid OnConflict algorithm: "+conflictAlgorithm);
        }
        // The five placeholders follow the column order and are filled by position in
        // convertToArgs and bindArgs.
        sb.append(" INTO `Token` (`url`,`tokenString`,`type`,`headerName`,`id`) VALUES (?,?,?,?,?)");
        return sb.toString();
    }

    /**
     * Builds the five insert arguments in column order, with id at index 4. A null field throws
     * IllegalArgumentException before the array is returned, matching the NOT NULL columns.
     */
    public Object[] convertToArgs(OrmaConnection conn, Token model, boolean foo){
        Object[] $args = new Object[5];
        if (model.url == null) {
            throw new IllegalArgumentException("Token.url must not be null, or use @Nullable to declare it as NULL");
        } else {
            $args[0] = model.url;
        }
        if (model.tokenString == null) {
            throw new IllegalArgumentException("Token.tokenString must not be null, or use @Nullable to declare it as NULL");
        } else {
            $args[1] = model.tokenString;
        }
        if (model.type == null) {
            throw new IllegalArgumentException("Token.type must not be null, or use @Nullable to declare it as NULL");
        } else {
            $args[2] = model.type;
        }
        if (model.headerName == null) {
            throw new IllegalArgumentException("Token.headerName must not be null, or use @Nullable to declare it as NULL");
        } else {
            $args[3] = model.headerName;
        }
        if (model.id == null) {
            throw new IllegalArgumentException("Token.id must not be null, or use @Nullable to declare it as NULL");
        } else {
            $args[4] = model.id;
        }
        return $args;
    }

    /**
     * Statement parameters are one-based, so position 1 is url and position 5 is id, matching the
     * INSERT placeholders.
     */
    public void bindArgs(OrmaConnection conn, SQLiteStatement stmt, Token model, boolean foo){
        stmt.bindString(1, model.url);
        stmt.bindString(2, model.tokenString);
        stmt.bindString(3, model.type);
        stmt.bindString(4, model.headerName);
        stmt.bindString(5, model.id);
    }

    /**
     * startIndex lets a Token be read from an offset inside a wider row. For example, startIndex 3
     * reads url from column 3 and id from column 7.
     */
    public Token newModelFromCursor(OrmaConnection conn, Cursor cursor, int startIndex){
        Token m = new Token();
        m.url = cursor.getString(startIndex + 0);
        m.tokenString = cursor.getString(startIndex + 1);
        m.type = cursor.getString(startIndex + 2);
        m.headerName = cursor.getString(startIndex + 3);
        m.id = cursor.getString(startIndex + 4);
        return m;
    }

}

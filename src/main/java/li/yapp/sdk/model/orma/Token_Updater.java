/*
 * Builds UPDATE statements for Token rows. The setter methods record new column values in
 * contents, keyed by the backquoted column name, and the id methods limit which rows are changed.
 * Each method returns the updater so calls can be chained. The schema is carried over when the
 * updater is built from another updater or from a Token_Relation.
 */
package li.yapp.sdk.model.orma;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Updater;

import java.util.Arrays;
import java.util.Collection;

/**
 * Token用のUpdaterクラス
 */
public class Token_Updater extends Updater<Token, Token_Updater> {

    final Token_Schema schema;

    public Token_Updater(OrmaConnection conn, Token_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    public Token_Updater(Token_Updater other) {
        super(other);
        this.schema = other.getSchema();
    }

    public Token_Updater(Token_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public Token_Updater clone() {
        return new Token_Updater(this);
    }

    @Override
    public Token_Schema getSchema() {
        return schema;
    }

    /**
     * The key is the escaped column name used in the table's own SQL. Calling a setter again for
     * the same column replaces the earlier value.
     */
    public Token_Updater url(String value){
        contents.put("`url`", value);
        return this;
    }

    public Token_Updater tokenString(String value){
        contents.put("`tokenString`", value);
        return this;
    }

    public Token_Updater type(String value){
        contents.put("`type`", value);
        return this;
    }

    public Token_Updater headerName(String value){
        contents.put("`headerName`", value);
        return this;
    }

    /**
     * Changes the primary key of every matched row.
     */
    public Token_Updater id(String value){
        contents.put("`id`", value);
        return this;
    }

    /**
     * The conditions here work the same way as in Token_Selector and decide which rows the UPDATE
     * touches.
     */
    public Token_Updater idEq(String value){
        return where(schema.id, "=", value);
    }

    public Token_Updater idNotEq(String value){
        return where(schema.id, "<>", value);
    }

    public Token_Updater idIn(Collection<String> values){
        return in(false, schema.id, values);
    }

    public Token_Updater idNotIn(Collection<String> values){
        return in(true, schema.id, values);
    }
    public final Token_Updater idIn(String... values){
        return idIn(Arrays.asList(values));
    }

    public final Token_Updater idNotIn(String... values){
        return idNotIn(Arrays.asList(values));
    }

    public Token_Updater idLt(String value){
        return where(schema.id, "<", value);
    }

    public Token_Updater idLe(String value){
        return where(schema.id, "<=", value);
    }

    public Token_Updater idGt(String value){
        return where(schema.id, ">", value);
    }

    public Token_Updater idGe(String value){
        return where(schema.id, ">=", value);
    }

}

/*
 * Builds SELECT queries over Token rows that filter and sort on the id column. Each condition
 * method hands the schema's id column to the Selector base class and returns the selector, so
 * calls can be chained. The stored schema supplies that column definition, and it is copied when a
 * selector is built from another selector or from a Token_Relation.
 */
package li.yapp.sdk.model.orma;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Selector;

import java.util.Arrays;
import java.util.Collection;

/**
 * Token用のSelectorクラス
 */
public class Token_Selector extends Selector<Token, Token_Selector> {

    /**
     * Provides the id column definition that every condition and ordering method uses.
     */
    final Token_Schema schema;

    public Token_Selector(OrmaConnection conn, Token_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    public Token_Selector(Token_Selector other) {
        super(other);
        this.schema = other.getSchema();
    }

    public Token_Selector(Token_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public Token_Selector clone() {
        // Copies the query state through the copy constructor, so the clone keeps the same schema.
        return new Token_Selector(this);
    }

    @Override
    public Token_Schema getSchema() {
        return schema;
    }

    public Token_Selector idEq(String value){
        return where(schema.id, "=", value);
    }

    public Token_Selector idNotEq(String value){
        return where(schema.id, "<>", value);
    }

    /**
     * The first argument of in is false for IN and true for NOT IN.
     */
    public Token_Selector idIn(Collection<String> values){
        return in(false, schema.id, values);
    }

    public Token_Selector idNotIn(Collection<String> values){
        return in(true, schema.id, values);
    }
    /**
     * idIn("a", "b") is the same as idIn(Arrays.asList("a", "b")).
     */
    public final Token_Selector idIn(String... values){
        return idIn(Arrays.asList(values));
    }

    public final Token_Selector idNotIn(String... values){
        return idNotIn(Arrays.asList(values));
    }

    /**
     * id is TEXT, so SQLite compares it as a string: "10" sorts before "9".
     */
    public Token_Selector idLt(String value){
        return where(schema.id, "<", value);
    }

    public Token_Selector idLe(String value){
        return where(schema.id, "<=", value);
    }

    public Token_Selector idGt(String value){
        return where(schema.id, ">", value);
    }

    public Token_Selector idGe(String value){
        return where(schema.id, ">=", value);
    }

    public Token_Selector orderByIdAsc(){
        return orderBy(schema.id.orderInAscending());
    }

    public Token_Selector orderByIdDesc(){
        return orderBy(schema.id.orderInDescending());
    }

}

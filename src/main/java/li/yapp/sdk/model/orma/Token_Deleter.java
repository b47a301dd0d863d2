/*
 * Fluent DELETE builder for the Token table on the Orma library. Each id condition method adds a
 * WHERE clause on the id column through the base Deleter and returns the builder, so conditions
 * chain before execution. It can be created from a connection and schema, copied from another
 * deleter, or built from a Token_Relation.
 */
package li.yapp.sdk.model.orma;

import com.github.gfx.android.orma.Deleter;
import com.github.gfx.android.orma.OrmaConnection;

import java.util.Arrays;
import java.util.Collection;

public class Token_Deleter extends Deleter<Token, Token_Deleter> {

    /**
     * Supplies the id column descriptor used by every condition method below.
     */
    final Token_Schema schema;

    public Token_Deleter(OrmaConnection conn, Token_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * A copy constructor that is sometimes useful to implement {@link #clone} method.
     *
     * @param that another instance.
     */
    public Token_Deleter(Token_Deleter that) {
        super(that);
        this.schema = that.getSchema();
    }

    public Token_Deleter(Token_Relation relation) {
        super(relation);
        this.schema = relation.getSchema();
    }

    @Override
    public Token_Deleter clone() {
        // Goes through the copy constructor, so the clone keeps this deleter's schema.
        return new Token_Deleter(this);
    }

    @Override
    public Token_Schema getSchema() {
        return schema;
    }

    public Token_Deleter idEq(String value) {
        // The value is bound as a String, so id is compared as text.
        return where(schema.id, "=", value);
    }

    public Token_Deleter idNotEq(String value) {
        return where(schema.id, "<>", value);
    }

    public Token_Deleter idIn(Collection<String> value) {
        // The boolean selects the form: false builds IN, true builds NOT IN.
        return in(false, schema.id, value);
    }

    public Token_Deleter idNotIn(Collection<String> value) {
        return in(true, schema.id, value);
    }

    public final Token_Deleter idIn(String... value) {
        // Varargs are wrapped as a fixed-size list view and passed to the Collection overload.
        return idIn(Arrays.asList(value));
    }

    public final Token_Deleter idNotIn(String... value) {
        return idNotIn(Arrays.asList(value));
    }

    public Token_Deleter idLt(String value) {
        // Range conditions compare ids as strings, so order follows text collation, not numbers;
        // "10" sorts before "9" under plain text ordering.
        return where(schema.id, "<", value);
    }

    public Token_Deleter idLe(String value) {
        return where(schema.id, "<=", value);
    }

    public Token_Deleter idGt(String value) {
        return where(schema.id, ">", value);
    }

    public Token_Deleter idGe(String value) {
        return where(schema.id, ">=", value);
    }


}

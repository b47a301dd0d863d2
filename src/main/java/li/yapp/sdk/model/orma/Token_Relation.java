package li.yapp.sdk.model.orma;

import android.content.ContentValues;

import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.Relation;

import java.util.Arrays;
import java.util.Collection;

public class Token_Relation extends Relation<Token, Token_Relation> {

    final Token_Schema schema;

    public Token_Relation(OrmaConnection conn, Token_Schema schema) {
        super(conn);
        this.schema = schema;
    }

    /**
     * A copy constructor that is sometimes useful to implement {@link #clone} method.
     *
     * @param that another instance.
     */
    public Token_Relation(Token_Relation that) {
        super(that);
        this.schema = that.getSchema();
    }

    @Override
    public Token_Relation clone() {
        return new Token_Relation(this);
    }

    @Override
    public Token_Schema getSchema() {
        return schema;
    }

    /** Selects the model with the same PRIMARY KEY. */
    public Token reload(Token model) {
        // Looks the row up again by id; the result reflects what is stored, not the fields of the
        // model passed in.
        return selector().idEq(model.id).value();
    }


    /**
     * Upserts a model: updates the row with the same id, or inserts a new row if none was updated.
     * This should be used in a transaction.
     *
     * @param element A model to be upserted.
     * @return The model as stored in the table.
     */
    @Override
    public Token upsertWithoutTransaction(Token element) {
        // Every column is written, id included, so fields left null on the model overwrite stored
        // values with null.
        ContentValues values = new ContentValues();
        values.put("`url`", element.url);
        values.put("`tokenString`", element.tokenString);
        values.put("`type`", element.type);
        values.put("`headerName`", element.headerName);
        values.put("`id`", element.id);

        // The update and the insert below are two steps. Inside a transaction no row with this id
        // can appear between them.
        long affectedRows = updater()
            .idEq(element.id)
            .putAll(values)
            .execute();

        // Zero affected rows means no row had this id, so the same values go in as a new row.
        if (affectedRows == 0) {
            long newRowId = conn.insert(schema, values);
            return conn.findByRowId(schema, newRowId);
        } else {
            // Read back by id, so the caller gets the stored state after the update.
            return selector().idEq(element.id).value();
        }
    }

    @Override
    public Token_Selector selector() {
        // The selector, updater and deleter are all built from this relation.
        return new Token_Selector(this);
    }

    @Override
    public Token_Updater updater() {
        return new Token_Updater(this);
    }

    @Override
    public Token_Deleter deleter() {
        return new Token_Deleter(this);
    }

    public Token_Relation idEq(String value) {
        return where(schema.id, "=", value);
    }

    public Token_Relation idNotEq(String value) {
        return where(schema.id, "<>", value);
    }

    public Token_Relation idIn(Collection<String> value) {
        return in(false, schema.id, value);
    }

    public Token_Relation idNotIn(Collection<String> value) {
        return in(true, schema.id, value);
    }

    public final Token_Relation idIn(String... value) {
        return idIn(Arrays.asList(value));
    }

    public final Token_Relation idNotIn(String... value) {
        return idNotIn(Arrays.asList(value));
    }

    /**
     * These compare id as text, like the deleter's comparisons.
     */
    public Token_Relation idLt(String value) {
        return where(schema.id, "<", value);
    }

    public Token_Relation idLe(String value) {
        return where(schema.id, "<=", value);
    }

    public Token_Relation idGt(String value) {
        return where(schema.id, ">", value);
    }

    public Token_Relation idGe(String value) {
        return where(schema.id, ">=", value);
    }

    /**
     * Order follows the id text, not numeric value.
     */
    public Token_Relation orderByIdAsc() {
        return orderBy(schema.id.orderInAscending());
    }

    public Token_Relation orderByIdDesc() {
        return orderBy(schema.id.orderInDescending());
    }



}

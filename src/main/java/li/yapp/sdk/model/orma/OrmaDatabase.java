package li.yapp.sdk.model.orma;

import android.content.Context;
import android.database.Cursor;

import com.github.gfx.android.orma.Inserter;
import com.github.gfx.android.orma.ModelFactory;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.OrmaDatabaseBuilderBase;
import com.github.gfx.android.orma.Schema;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Entry point for the Token table. Holds one connection and hands out query objects and inserters
 * bound to it.
 */
public class OrmaDatabase {
    public static final List<Schema<?>> SCHEMAS;

    private final OrmaConnection connection;

    @SuppressWarnings("ConstantConditions")
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public OrmaDatabase(OrmaConnection connection) {
        this.connection = connection;
    }

    public List<Schema<?>> getSchemas() {
        return SCHEMAS;
    }

    public void migrate() {
        connection.migrate();
    }

    public OrmaConnection getConnection() {
        return connection;
    }

    public void transactionSync(Runnable task) {
        connection.transactionSync(task);
    }

    /**
     * The task runs only on subscription, on the subscriber's scheduler, and runs again through
     * transactionSync for each subscription.
     */
    public Completable transactionAsCompletable(final Runnable task) {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                transactionSync(task);
            }
        });
    }

    public void transactionNonExclusiveSync(Runnable task) {
        connection.transactionNonExclusiveSync(task);
    }

    /**
     * Deferred the same way as transactionAsCompletable; each subscription runs the task once
     * more.
     */
    public Completable transactionNonExclusiveAsCompletable(final Runnable task) {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                transactionNonExclusiveSync(task);
            }
        });
    }

    /**
     * Deletes all records of all the tables managed by Orma.
     */
    public void deleteAll() {
        connection.deleteAll();
    }


    public Token newTokenFromCursor(Cursor cursor) {
        // Offset 0 means Token's columns are read starting from the first column of the cursor.
        return Token_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    public Token createToken(ModelFactory<Token> factory) {
        return connection.createModel(Token_Schema.INSTANCE, factory);
    }

    /**
     * Each of these returns a new query object on this connection, so conditions added to one do
     * not show up in another.
     */
    public Token_Relation relationOfToken() {
        return new Token_Relation(connection, Token_Schema.INSTANCE);
    }

    public Token_Selector selectFromToken() {
        return new Token_Selector(connection, Token_Schema.INSTANCE);
    }

    public Token_Updater updateToken() {
        return new Token_Updater(connection, Token_Schema.INSTANCE);
    }

    public Token_Deleter deleteFromToken() {
        return new Token_Deleter(connection, Token_Schema.INSTANCE);
    }

    /**
     * Perform INSERT INTO `Token`
     */
    public long insertIntoToken(Token value) {
        // Goes through the chain of overloads down to the two-argument form.
        return prepareInsertIntoToken().execute(value);
    }

    /**
     * Prepare an inserter that inserts rows to the table `Token`
     *
     * @return an {@link com.github.gfx.android.orma.Inserter} object.
     */
    public Inserter<Token> prepareInsertIntoToken() {
        // The shorter overloads pass 0 and true as defaults, so changing a default here changes
        // every insert that relies on it.
        return prepareInsertIntoToken(0, true);
    }

    /**
     * Prepare an inserter that inserts rows to the table `Token`
     *
     * @param onConflictAlgorithm the type of the conflict algorithm.
     * @return an {@link com.github.gfx.android.orma.Inserter} object.
     */
    public Inserter<Token> prepareInsertIntoToken(int onConflictAlgorithm) {
        return prepareInsertIntoToken(onConflictAlgorithm, true);
    }

    /**
     * Prepare an inserter that inserts rows to the table `Token`
     *
     * @param onConflictAlgorithm the type of the conflict algorithm.
     * @return an {@link com.github.gfx.android.orma.Inserter} object.
     */
    public Inserter<Token> prepareInsertIntoToken(int onConflictAlgorithm, boolean withoutAutoId) {
        return new Inserter<>(connection, Token_Schema.INSTANCE, onConflictAlgorithm, withoutAutoId);
    }

    /**
     * Prepare an inserter that inserts rows to the table `Token` as a Single&lt;&gt;.
     *
     * @return a Single that emits an {@link com.github.gfx.android.orma.Inserter} object.
     */
    public Single<Inserter<Token>> prepareInsertIntoTokenAsSingle() {
        return prepareInsertIntoTokenAsSingle(0, true);
    }

    /**
     * Prepare an inserter that inserts rows to the table `Token` as a Single&lt;&gt;.
     *
     * @param onConflictAlgorithm the type of the conflict algorithm.
     * @return a Single that emits an {@link com.github.gfx.android.orma.Inserter} object.
     */
    public Single<Inserter<Token>> prepareInsertIntoTokenAsSingle(int onConflictAlgorithm) {
        return prepareInsertIntoTokenAsSingle(onConflictAlgorithm, true);
    }

    /**
     * Prepare an inserter that inserts rows to the table `Token` as a Single&lt;&gt;.
     *
     * @param onConflictAlgorithm the type of the conflict algorithm.
     * @return a Single that emits an {@link com.github.gfx.android.orma.Inserter} object.
     */
    public Single<Inserter<Token>> prepareInsertIntoTokenAsSingle(final int onConflictAlgorithm, final boolean withoutAutoId) {
        // Nothing is built or inserted until subscription; each subscriber gets its own inserter.
        return Single.fromCallable(new java.util.concurrent.Callable<Inserter<Token>>() {
            @Override
            public Inserter<Token> call() {
                return new Inserter<>(connection, Token_Schema.INSTANCE, onConflictAlgorithm, withoutAutoId);
            }
        });
    }

    static {
        // Arrays.asList gives a fixed-size list, so adding to SCHEMAS at runtime throws. A new
        // table has to be listed here.
        SCHEMAS = Arrays.asList(
                (Schema<?>)  Token_Schema.INSTANCE
        );
    }

    /**
     * Not final; every Builder reads the current value through getSchemaHash.
     */
    public static String SCHEMA_HASH = "4F862506F8785DADF4846E55DEBC233AA1DE260893A1F9CC0DA1CE4E3B15E3BA";


    public static class Builder extends com.github.gfx.android.orma.OrmaDatabaseBuilderBase<Builder> {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected String getSchemaHash() {
            return OrmaDatabase.SCHEMA_HASH;
        }

        public OrmaDatabase build() {
            // Each build makes a separate OrmaConnection from the builder's filled-in defaults and
            // the shared SCHEMAS.
            return new OrmaDatabase(new OrmaConnection(fillDefaults(), OrmaDatabase.SCHEMAS));
        }
    }

}

/*
 * Holds the state of one query run: the query, projection and sort objects fixed at construction,
 * their separately set string forms, paging bounds, the target database and collection, a
 * container that collects the result documents, and counters of documents processed and skipped.
 * Subclasses decide only whether a projection applies. Callers append documents through
 * addDocument and bump the counters while iterating, and both constructors start the counters at
 * zero through resetStats.
 */
package t3.utils;

import t3.utils.document.DocsContainer;
import t3.utils.document.Document;

public abstract class QueryResult {

    /**
     * Three distinct sentinel values; none of them is read inside this class.
     */
    public static final int NO_LIMIT = 0;
    public static final int LAST_PAGE = -1;
    public static final int NO_SKIP = -2;

    /**
     * Each instance gets its own container, and getDocsContainer hands out this same instance, so
     * documents added later are visible through it.
     */
    protected DocsContainer docs = new DocsContainer("query result");
    protected String database = "";
    protected String collection = "";
    protected String serverDescription = "";

    /**
     * Neither constructor sets from or limit, so both start at 0, which equals NO_LIMIT for limit.
     */
    protected int from;
    protected int limit;
    protected final Object query;
    protected final Object projection;
    protected final Object sort;
    /**
     * The string forms are independent of the final query objects and stay null until their
     * setters are called.
     */
    protected String queryString;
    protected String projectionString;
    protected String sortString;

    /**
     * Opaque object stored for the caller; nothing here reads it.
     */
    protected Object context = null;
    protected String warning = "";

    /**
     * Kept apart from docsProcessed and only changed through setTotalCount or resetStats.
     */
    protected long totalCount = 0;
    protected int docsProcessed;
    protected int docsSkipped;

    public enum Type {QUERY_RESULT, EXPLAIN_RESULT}
    protected final Type type;

    public QueryResult(Object query, Object projection, Object sort) {
        this.query = query;
        this.projection = projection;
        this.sort = sort;
        // Without an explicit type, the result counts as a plain query result.
        this.type = Type.QUERY_RESULT;
        resetStats();
    }

    public QueryResult(Object query, Object projection, Object sort, Type type) {
        this.query = query;
        this.projection = projection;
        this.sort = sort;
        this.type = type;
        resetStats();
    }

    /**
     * Clears only the three counters; added documents, paging bounds and strings stay as they are.
     */
    public void resetStats() {
        totalCount = 0;
        docsProcessed = 0;
        docsSkipped = 0;
    }

    public Object getQuery() {
        return query;
    }

    public Object getProjection() {
        return projection;
    }

    public abstract boolean hasProjection();

    public Object getSort() {
        return sort;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void addDocument(Document document) {
        docs.addDocument(document);
    }

    /**
     * Overwrites the counter, unlike documentProcessed, which adds one.
     */
    public void setDocsProcessed(int docsProcessed) {
        this.docsProcessed = docsProcessed;
    }

    public void documentProcessed() {
        docsProcessed++;
    }

    public int getDocumentsProcessed() {
        return docsProcessed;
    }

    public void documentSkipped() {
        docsSkipped++;
    }

    public int getDocumentsSkipped() {
        return docsSkipped;
    }

    public DocsContainer getDocsContainer() { return docs;    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public String getServerDescription() {
        return serverDescription;
    }

    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public Type getType() {
        return type;
    }

    public String getQueryString() { return queryString;     }

    public void setQueryString(String queryString) { this.queryString = queryString; }

    public String getProjectionString() { return projectionString;     }

    public void setProjectionString(String projectionString) { this.projectionString = projectionString; }

    public String getSortString() { return sortString;     }

    public void setSortString(String sortString) { this.sortString = sortString; }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

}

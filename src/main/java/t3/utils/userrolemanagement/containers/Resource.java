/*
 * Describes what a privilege applies to: the whole cluster, any resource, or a database and
 * collection pair. The setters keep these kinds exclusive, so turning one on clears the others.
 * The constructor is private, so instances come only from the static factories.
 */
package t3.utils.userrolemanagement.containers;

public class Resource implements Cloneable {

    public static Resource CreateClusterResource() {
        Resource resource = new Resource();
        resource.setCluster(true);
        return resource;
    }
    public static Resource CreateAnyResourceResource() {
        Resource resource = new Resource();
        resource.setAnyResource(true);
        return resource;
    }
    /**
     * Empty strings leave both flags false, so CreateResource("", "") gives a resource with no
     * cluster or anyResource flag and empty names, which is what a default Privilege starts with.
     */
    public static Resource CreateResource(String database, String collection) {
        Resource resource = new Resource();
        resource.setDatabase(database);
        resource.setCollection(collection);
        return resource;
    }
    private Resource() {  }

    protected boolean cluster = false;
    protected boolean anyResource = false;
    protected String database = "";
    protected String collection = "";

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
        // quando diventa TRUE, resetta anche
        // anyResource/database/collection che
        // sarebbero impostazioni contraddittorie
        if (this.cluster) {
            this.anyResource = false;
            this.database = "";
            this.collection = "";
        }
    }

    public boolean isAnyResource() {
        return anyResource;
    }

    public void setAnyResource(boolean anyResource) {
        this.anyResource = anyResource;
        // quando diventa TRUE, resetta anche
        // isCluster/database/collection che
        // sarebbero impostazioni contraddittorie
        if (this.anyResource) {
            this.cluster = false;
            this.database = "";
            this.collection = "";
        }
    }


    public String getDatabase() {
        return database;
    }

    /**
     * Null becomes "" so the length check and toShortString never see null; a non-empty name such
     * as "admin" clears cluster and anyResource, while an empty one leaves the flags alone.
     */
    public void setDatabase(String database) {
        this.database = (database != null) ? database : "";
        if (this.database.length() > 0) {
            this.cluster = false;
            this.anyResource = false;
        }
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = (collection != null) ? collection : "";
        if (this.collection.length() > 0) {
            this.cluster = false;
            this.anyResource = false;
        }
    }

    /**
     * Cluster is checked first, though the setters never leave both flags true; otherwise database
     * "test" and collection "" give DB: "test" Coll: "".
     */
    public String toShortString() {
        if (isCluster())
            return "Cluster";
        if (isAnyResource())
            return "anyResource";

        return String.format("DB: \"%s\" Coll: \"%s\"", database, collection);
    }

    /**
     * A shallow copy is enough here because the fields are booleans and immutable Strings.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

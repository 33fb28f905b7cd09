// Stand-in for the vendor push SDK's persistent offline task: kept in SQLite by its id, its class
// name and its data. Subclasses need a (String id, String data) constructor to be rebuilt.
package com.alibaba.cchannel.kernel.a;

public abstract class h extends e {

    private final String id;
    private final String data;

    protected h(String id, String data) {
        this.id = id;
        this.data = data;
    }

    /**
     * The id the store keeps and deletes the task by.
     */
    public final String b() {
        return id;
    }

    /**
     * The data the store keeps with the task.
     */
    public final String c() {
        return data;
    }
}

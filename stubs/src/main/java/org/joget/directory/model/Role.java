// Stands in for the Joget platform: a directory role (table dir_role).
package org.joget.directory.model;

public class Role {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

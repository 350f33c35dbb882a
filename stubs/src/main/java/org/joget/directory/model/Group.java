// Stands in for the Joget platform: a directory group (table dir_group).
package org.joget.directory.model;

public class Group {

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

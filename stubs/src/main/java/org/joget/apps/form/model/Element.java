// Stands in for the Joget platform: a form element (field or container), with properties and children.
package org.joget.apps.form.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.joget.plugin.base.ExtDefaultPlugin;

/** Concrete here, so the host can build a form's fields as plain Elements. */
public class Element extends ExtDefaultPlugin {

    private Element parent;
    private final Collection<Element> children = new ArrayList<>();

    public String renderTemplate(FormData formData, Map dataModel) {
        return "";
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    public Element getParent() {
        return parent;
    }

    public void setParent(Element parent) {
        this.parent = parent;
    }

    public Collection<Element> getChildren() {
        return children;
    }

    /** Host side: adds the child and makes this element its parent. */
    public void addChild(Element child) {
        children.add(child);
        child.setParent(this);
    }
}

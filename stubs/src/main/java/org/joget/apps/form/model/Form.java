// Stands in for the Joget platform: a form, the root element of its fields.
package org.joget.apps.form.model;

public class Form extends Element {
}

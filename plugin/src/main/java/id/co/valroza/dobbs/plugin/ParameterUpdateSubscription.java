/*
 * Resolves paramUpdate hash variables by splitting the bracketed text at its last dot into a
 * semicolon-separated value list and an option. "query" turns the list into a quoted, comma-joined
 * list with its outer quotes removed, "substype" reports whether every value is the same, and
 * "oneValue" returns the first value. Any other option, or a key without brackets, gives "".
 */
package id.co.valroza.dobbs.plugin;

import org.joget.apps.app.model.DefaultHashVariablePlugin;

public class ParameterUpdateSubscription extends DefaultHashVariablePlugin {

    @Override
    public String getName() {
        return "DOBBS - Parameter Update Subscription";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getPrefix() {
        return "paramUpdate";
    }

    @Override
    public String processHashVariable(String variableKey) {
        String param;
        String opt;

        String result = "";
        String final_result = "";

        if (variableKey.contains("[") && variableKey.contains("]")) {

            String variable = variableKey.substring(variableKey.indexOf("[") + 1, variableKey.indexOf("]"));
            param = variable.substring(0, variable.lastIndexOf("."));
            opt = variable.substring(variable.lastIndexOf(".") + 1);
            // Example: "[a;b'c.query]" builds 'a','b''c', and dropping the first and last
            // character yields a','b''c.
            if ("query".equalsIgnoreCase(opt)) {

                String[] params = param.split(";");
                for (String dpt : params) {
                    // Single quotes inside each value are doubled before the value is wrapped in
                    // quotes.
                    String literal = escapeQuotes(dpt);
                    if (result != "") {
                        result = result + ",'" + literal + "'";
                    } else {
                        result = "\'" + literal + "\'";
                    }
                }
                // Strips the leading and trailing quote, so an empty param yields '' and then "".
                final_result = result.substring(1, result.length() - 1);
            } else if ("substype".equalsIgnoreCase(opt)) {
                String[] params = param.split(";");
                String hasil = "";
                for (String dpt : params) {
                    if (hasil.equals("")) {
                        hasil = dpt;
                        final_result = "yes";
                    } else {
                        // Returns "no" as soon as a value differs from the first one. A single
                        // value gives "yes".
                        if (hasil.equals(dpt)) {
                            final_result = "yes";
                        } else {
                            final_result = "no";
                            return final_result;
                        }
                    }
                }
            } else if ("oneValue".equalsIgnoreCase(opt)) {
                String[] params = param.split(";");
                String hasil = "";
                for (String dpt : params) {
                    // Only the first split value is kept, because the loop breaks after its first
                    // pass.
                    if (hasil.equals("")) {
                        hasil = dpt;
                    }
                    // only the first value is used
                    break;
                }
                final_result = hasil;
            }

        }

        return final_result;
    }

    /**
     * Doubles each single quote, the usual escape inside an SQL string literal.
     */
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getLabel() {
        return "DOBBS - Parameter Update Subscription";
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

}

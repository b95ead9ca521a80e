package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A JavaScript function included in the frontend definition: its name, parameter names and body.
 */
@JsonAutoDetect
public class JavascriptFunctionModel {

    private final String name;
    private final String[] args;
    private final String code;

    public JavascriptFunctionModel(String name, String[] args, String code) {
        this.name = name;
        // The array is stored and returned as given, not copied, so later changes to it show in
        // the serialized model.
        this.args = args;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String[] getArgs() {
        return args;
    }

    public String getCode() {
        return code;
    }
}

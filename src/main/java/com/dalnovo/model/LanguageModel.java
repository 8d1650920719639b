/*
 * Pairs a language's display name with its code; only the code has a getter.
 */
package com.dalnovo.model;

public class LanguageModel {
    private String name;
    private String code;

    public LanguageModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

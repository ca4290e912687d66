// Stand-in for Helpshift's ApiConfig, which is not served here: it carries the custom issue fields.
package com.helpshift.support;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public final class ApiConfig {
    private final Map<String, String[]> customIssueFields;

    private ApiConfig(Map<String, String[]> customIssueFields) {
        this.customIssueFields = customIssueFields;
    }

    @Override
    public String toString() {
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, String[]> field : new TreeMap<>(customIssueFields).entrySet()) {
            fields.append(fields.length() == 0 ? "" : ", ")
                    .append(field.getKey()).append('=').append(Arrays.toString(field.getValue()));
        }
        return "{" + fields + "}";
    }

    public static final class Builder {
        private Map<String, String[]> customIssueFields = new TreeMap<>();

        public Builder setCustomIssueFields(Map<String, String[]> fields) {
            customIssueFields = fields;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(customIssueFields);
        }
    }
}

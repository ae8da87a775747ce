/*
 * Holds one named value with a type code, a default and a current result. The result starts as the
 * default and is replaced through setResult. The longer constructor adds a label, an extra object
 * and retryable and silent flags.
 */
package com.dorbefen.locationmanager.settings;

class TaskMessage {

    /**
     * Type codes stored in the type field.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_BOOLEAN = 3;
    public static final int TYPE_LONG = 4;
    public static final int TYPE_JSON_OBJECT = 5;
    public static final int TYPE_JSON_ARRAY = 6;

    public int type;
    public String name;
    public Object defaultValue;
    public Object result;
    public String converter;
    public Object min;
    public boolean useTask;
    public boolean persistent;

    public String label = null;
    /**
     * Both flags default to false and change only when a non-null value is passed in.
     */
    public Boolean retryable = false;
    public Boolean silent = false;
    public Object extra;

    public TaskMessage(String name, int type, Object payload) {
        setup(name, type, payload);
    }

    /**
     * A null label is stored as given, while null retryable or silent leave the false defaults.
     */
    public TaskMessage(String name, int type, Object payload, Object extra, String label, Boolean retryable, Boolean silent) {
        setup(name, type, payload);
        this.label = label;
        if (retryable != null) {
            this.retryable = retryable;
        }
        if (silent != null) {
            this.silent = silent;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    // The result starts out as the default value.
    private void setup(String name, int type, Object payload) {
        this.name = name;
        this.type = type;
        this.defaultValue = payload;
        // Until setResult is called, result and defaultValue refer to the same object.
        this.result = this.defaultValue;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}

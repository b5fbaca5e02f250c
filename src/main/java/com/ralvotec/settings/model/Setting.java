package com.ralvotec.settings.model;

/**
 * One user setting: its name and its value as written in settings.properties. The typed views
 * parse the text on every call, so a value that is not of the asked type throws.
 */
public class Setting {

    private final SettingName name;
    private final String value;

    public Setting(SettingName name, String value) {
        this.name = name;
        this.value = value;
    }

    public SettingName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return true only for the text "true", in any case
     */
    public boolean boolValue() {
        return Boolean.parseBoolean(value.trim());
    }

    public int intValue() {
        return Integer.parseInt(value.trim());
    }

    public long longValue() {
        return Long.parseLong(value.trim());
    }
}

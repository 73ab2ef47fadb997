/*
 * Success flag plus nested data holding the usage conditions text.
 */
package galrevio.storieschat.Models;

public class SettingsModel {
    public boolean success;
    public SettingsModelInfo data;

    public static class SettingsModelInfo {
        public String usage_conditions;
    }
}

package com.OBVANIA.Bluetooth.Utils;

/** Unit codes: 0 = Celsius, 1 = Fahrenheit. */
public class TemperatureUnitUtil {
    private double Celsius;

    public TemperatureUnitUtil() {
    }

    public TemperatureUnitUtil(double celsius) {
        Celsius = celsius;
    }

    /** The Celsius value in the display unit, 1 decimal. */
    public double GetTemperature(int unit) {
        // 36.6 °C gives 97.88, shown as 97.9 °F.
        return Round(unit == 1 ? Celsius * 9 / 5 + 32 : Celsius);
    }

    public String GetStringTemperature(int unit) {
        // Any unit other than 1 is shown as Celsius.
        return StringUtil.ToString(GetTemperature(unit), 1) + (unit == 1 ? "°F" : "°C");
    }

    /** A value in the display unit back to Celsius, 1 decimal. */
    public double GetTemperature(int unit, double value) {
        return Round(unit == 1 ? (value - 32) * 5 / 9 : value);
    }

    private static double Round(double v) {
        // Halves round up: 12.25 gives 12.3.
        return Math.round(v * 10) / 10.0;
    }
}

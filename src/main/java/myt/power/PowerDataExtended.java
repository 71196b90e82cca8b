/*
 * Pairs a PowerData record with a type string, using plain getters and setters that do no
 * checking.
 */
package myt.power;

public class PowerDataExtended {
private PowerData powerData;
    private String type;
public PowerData getPowerData() {
        return powerData;
        }

public void setPowerData(PowerData powerData) {
        this.powerData = powerData;
        }

public String getType() {
        return type;
        }

public void setType(String type) {
        this.type = type;
        }
}

/*
 * Drives a blind or shutter through one of four wirings chosen in the constructor. The constructor
 * builds the down, up and stop command strings once and registers for the channel or channels that
 * report movement. A motor property selects LCN motor or relay wiring and the range of motors;
 * without it the numeric type property picks the wiring. The action methods only send the prepared
 * strings, and onStateChange caches the reported state that isOn reads.
 */
package pl.ixmevan.remote.menu.model;

import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.ixmevan.dea.client.ConnectionManager;

public class Shades extends AbstractMenuControl {

    private String channel1, channel2;
    private String commandDown;
    private String commandUp;
    private String commandStop;
    private String commandStepDown;
    private String commandStepUp;

    private int seg, node, motorFirst, motorLast, motorStep;
    private String value;

    private ShadesType type;
    /**
     * Lookup from the numeric type property to ShadesType, filled once from each constant's id.
     */
    private static SparseArray<ShadesType> shadesTypes = new SparseArray<>();
    static {
        for (ShadesType shadesType : ShadesType.values()) shadesTypes.put(shadesType.id, shadesType);
    }

    private static Pattern expPattern = Pattern.compile("EXP\\.shutter\\.(\\d)\\.(\\d)");

    public Shades(ConnectionManager connection, Map<String, String> properties) {
        super(connection, properties);
        seg = parseInt(properties, "seg", 0);
        node = parseInt(properties, "node", 0);
        String motor = properties.get("motor");
        motorStep = 1;
        String instantCode = "";
        if (motor != null) {
            // A motor string not listed below keeps this default of motor 1 alone; motorStep stays
            // 1, so every motor in the range is included.
            motorFirst = 1; motorLast = 1;
            if (motor.equals("1")) { motorFirst = 1; motorLast = 1; }
            else if (motor.equals("2")) { motorFirst = 2; motorLast = 2; }
            else if (motor.equals("3")) { motorFirst = 3; motorLast = 3; }
            else if (motor.equals("4")) { motorFirst = 4; motorLast = 4; }
            else if (motor.equals("1+2")) { motorFirst = 1; motorLast = 2; }
            else if (motor.equals("3+4")) { motorFirst = 3; motorLast = 4; }
            else if (motor.equals("1-4")) { motorFirst = 1; motorLast = 4; }
            type = "true".equals(properties.get("withPosition")) ? ShadesType.MOTORS : ShadesType.RELAYS;
        } else {
            type = shadesTypes.get(parseInt(properties, "type", 0));
        }
        // two characters per motor in the relay state string
        byte[] code = "--------".getBytes();
        switch (type) {
            case CHANNEL:
                // The commands use the channel as configured, before the shutter-to-output rewrite
                // below.
                commandDown = channel + "=down";
                commandUp = channel + "=up";
                commandStop = channel + "=stop";
                if (channel != null) {
                    Matcher matcher = expPattern.matcher(channel);
                    if (matcher.matches()) {
                        unregister(this, channel);
                        // The state channel becomes the first output of the shutter's pair, so
                        // EXP.shutter.2.3 becomes EXP.output.2.5. The old registration is dropped
                        // before the new one is made.
                        int i = Integer.parseInt(matcher.group(2))*2 - 1;
                        channel = String.format("EXP.output.%s.%d", matcher.group(1), i);
                        register(this, channel);
                    }
                }
                break;
            case MOTORS:
                commandDown = String.format("LCN.motor.%d.%d.%s=down", seg, node, motor);
                commandUp = String.format("LCN.motor.%d.%d.%s=up", seg, node, motor);
                commandStop = String.format("LCN.motor.%d.%d.%s=stop", seg, node, motor);
                // Movement is read from the first relay of the first motor's pair: motor 3 gives
                // relay (3-1)*2+1 = 5.
                channel = String.format("LCN.relay.%d.%d.%d", seg, node, (motorFirst-1)*2+1);
                register(this, channel);
                break;
            case OUTPUTS:
                // Movement is judged in onStateChange from both output levels rather than from one
                // channel.
                channel1 = String.format("LCN.output.%d.%d.1", seg, node);
                channel2 = String.format("LCN.output.%d.%d.2", seg, node);
                register(this, channel1);
                register(this, channel2);
                commandDown =String.format("LCN.generic.%d.%d=0100C8", seg, node);
                commandUp = String.format("LCN.generic.%d.%d=01C800", seg, node);
                commandStop =String.format("LCN.generic.%d.%d=010000", seg, node);
                break;
            case RELAYS:
                // The same byte array is edited in place three times, so each command string is
                // captured before the next loop overwrites the motor positions. For motors 1+2 the
                // down pattern is 1111----.
                for (int i = motorFirst; i <= motorLast; i = i + motorStep) {
                    code[(i-1)*2] = '1'; code[(i-1)*2+1] = '1';
                }
                String down = "";
                try {
                    down = new String(code, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                commandDown = String.format("LCN.relays.%d.%d=%s", seg, node, down);
                // The same positions are rewritten, so for motors 1+2 the up pattern is 1010----.
                for (int i = motorFirst; i <= motorLast; i = i + motorStep) {
                    code[(i-1)*2] = '1'; code[(i-1)*2+1] = '0';
                }
                String up = "";
                try {
                    up = new String(code, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                commandUp = String.format("LCN.relays.%d.%d=%s", seg, node, up);
                // For motors 1+2 the stop pattern is 0-0-----. Positions outside the motor range
                // keep their dash from the start.
                for (int i = motorFirst; i <= motorLast; i = i + motorStep) {
                    code[(i-1)*2] = '0'; code[(i-1)*2+1] = '-';
                }
                try {
                    instantCode = new String(code, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                commandStop = String.format("LCN.relays.%d.%d=%s", seg, node, instantCode);
                channel = String.format("LCN.relay.%d.%d.%d", seg, node, (motorFirst - 1) * 2 + 1);
                register(this, channel);
                break;
        }
    }

    @Override
    public void onStateChange(String channel, String s) {
        // With OUTPUTS the reported channel is ignored and both cached outputs are re-read. If
        // either is above 2 the value is stored as "1" and counts as moving.
        if (type == ShadesType.OUTPUTS) {
            int v1 = parseInt(getState(channel1), 0);
            int v2 = parseInt(getState(channel2), 0);
            this.value = v1 > 2 || v2 > 2 ? "1" : "0";
        } else
            this.value = getState(channel);
    }

    public void actionDown() {
        send(commandDown);
    }

    public void actionUp() {
        send(commandUp);
    }

    public void actionStepUp() { send(commandStepUp); }

    public void actionStepDown() { send(commandStepDown); }

    public void actionStop() {
        send(commandStop);
    }

    public boolean isOn() {
        // Before any state arrives, value is null; null passes both checks, so it reads as on.
        return !"0".equals(value) && !"stop".equals(value);
    }

    /**
     * The ids match the values of the type property that are looked up through shadesTypes.
     */
    public enum ShadesType { CHANNEL(0), OUTPUTS(1), RELAYS(2), MOTORS(3);

        private int id;

        ShadesType(int id) {
            this.id = id;
        }
    }
}

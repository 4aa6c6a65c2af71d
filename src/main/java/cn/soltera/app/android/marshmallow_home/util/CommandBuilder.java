package cn.soltera.app.android.marshmallow_home.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the commands a serial gateway carries out: the wireless command (the body) that an
 * extension config keeps, and the serial text that asks the gateway at address DA to send it.
 * A body is the command code, the target and the parameters, numbers big-endian:
 * a light is addressed by sn (0x00, length, the sn's characters) or, when sn is null, as a group
 * (0x01, room, subgroup). Codes: 0x01 power (1 on, 0 off), 0x02 strobe, 0x03 colour cycle,
 * 0x04 scene (id, 2 bytes), 0x05 level (level, time), 0x06 level step (way, level),
 * 0x07 level step with time (way, level, time), 0x08 relay (sn target, relay, 1 on / 0 off),
 * 0x09 colour temperature (kelvin, time), 0x0A colour temperature step (way, speed),
 * 0x0B colour temperature step with time (way, speed, time). Levels are in hundredths of a
 * percent, times in tenths of a second, way 0 up and 1 down.
 */
public class CommandBuilder {

    /**
     * The serial text of a body for the gateway at address da: da (2 bytes) then the body, as
     * hex bytes separated by spaces.
     */
    public static String buildSerialCommand(short da, byte[] body) {
        StringBuilder text = new StringBuilder(String.format("%02X %02X", (da >> 8) & 0xff, da & 0xff));
        for (byte b : body) {
            text.append(String.format(" %02X", b & 0xff));
        }
        return text.toString();
    }

    public static byte[] buildLightPower(String sn, short room, short subgroup, boolean on) {
        return light(0x01, sn, room, subgroup).put(on ? 1 : 0).bytes();
    }

    public static byte[] buildLightReset(String sn, short room, short subgroup) {
        return light(0x02, sn, room, subgroup).bytes();
    }

    public static byte[] buildLightColor(String sn, short room, short subgroup) {
        return light(0x03, sn, room, subgroup).bytes();
    }

    public static byte[] buildSceneTrigger(int sceneId) {
        return new Body(0x04).put16(sceneId).bytes();
    }

    public static byte[] buildLevelCommand(String sn, short room, short subgroup, short level, short time) {
        return light(0x05, sn, room, subgroup).put16(level).put16(time).bytes();
    }

    public static byte[] buildSpeedPercent(String sn, short room, short subgroup, boolean up, short level) {
        return light(0x06, sn, room, subgroup).put(up ? 0 : 1).put16(level).bytes();
    }

    public static byte[] buildGainCommand(String sn, short room, short subgroup, boolean up, short level, short time) {
        return light(0x07, sn, room, subgroup).put(up ? 0 : 1).put16(level).put16(time).bytes();
    }

    public static byte[] buildRelayAction(String sn, int relay, boolean on) {
        return light(0x08, sn, (short) -1, (short) -1).put(relay).put(on ? 1 : 0).bytes();
    }

    public static byte[] buildDelayCommand(String sn, short room, short subgroup, short kelvin, short time) {
        return light(0x09, sn, room, subgroup).put16(kelvin).put16(time).bytes();
    }

    public static byte[] buildSpeedCommand(String sn, short room, short subgroup, boolean up, short speed) {
        return light(0x0A, sn, room, subgroup).put(up ? 0 : 1).put16(speed).bytes();
    }

    public static byte[] buildModeCommand(String sn, short room, short subgroup, boolean up, short speed, short time) {
        return light(0x0B, sn, room, subgroup).put(up ? 0 : 1).put16(speed).put16(time).bytes();
    }

    private static Body light(int code, String sn, short room, short subgroup) {
        Body body = new Body(code);
        if (sn == null) {
            return body.put(0x01).put(room).put(subgroup);
        }
        byte[] chars = sn.getBytes(StandardCharsets.UTF_8);
        body.put(0x00).put(chars.length);
        body.out.write(chars, 0, chars.length);
        return body;
    }

    private static class Body {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body(int code) {
            out.write(code);
        }

        Body put(int b) {
            out.write(b);
            return this;
        }

        Body put16(int value) {
            return put(value >> 8).put(value);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}

/*
 * Runs byte-level checks on the serial command builder and on the extension config payload codec,
 * with no Android screen involved. A payload is a run of fields, each written as an id byte, a
 * length byte and the data bytes, all in upper-case hex.
 */
package cn.soltera.app.android.marshmallow_home.settings2;

import static org.junit.Assert.assertEquals;

import cn.soltera.app.android.marshmallow_home.util.CommandBuilder;
import cn.soltera.app.android.marshmallow_home.util.ConfigCodec;

import org.junit.Test;

/** The serial gateway's commands and the fields of an extension config's payload. */
public class SerialCommandTest {

    @Test
    public void aGroupIsAddressedByRoomAndSubgroupAndTheTextStartsWithTheAddress() {
        // 258 is 0x0102, so the text begins with 01 02, and a duration of 5000 appears as 13 88.
        // Although (byte) 200 wraps to -56, its low byte C8 is what appears in the text.
        byte[] body = CommandBuilder.buildLevelCommand(null, (short) (byte) 200, (short) 3, (short) 5000, (short) 15);
        assertEquals("01 02 05 01 C8 03 13 88 00 0F", CommandBuilder.buildSerialCommand((short) 258, body));
        // Address 7 gives the leading bytes 00 07; the "A" argument appears as its ASCII byte 41,
        // and 100 appears as 64.
        assertEquals("00 07 0A 00 01 41 01 00 64",
                CommandBuilder.buildSerialCommand((short) 7, CommandBuilder.buildSpeedCommand("A", (short) -1, (short) -1, false, (short) 100)));
    }

    @Test
    public void aFieldIsReplacedAloneAndBadOrMissingDataShowsNothing() {
        String payload = ConfigCodec.withField("", (byte) 2, "aa bb");
        payload = ConfigCodec.withCommand(payload, (byte) 1, new byte[]{1, 2});
        // The field added by withCommand comes first: id 01, length 02, data 01 02. It is followed
        // by field 02 with length 02 and data AA BB.
        assertEquals("01020102" + "0202AABB", payload);
        payload = ConfigCodec.withField(payload, (byte) 1, "0f, 7F");
        // Replacing field 1 with "0f, 7F" changes only that field's data, and lower-case or
        // comma-separated input comes out as upper-case bytes joined by the given separator.
        assertEquals("0F 7F", ConfigCodec.toDisplayString(payload, (byte) 1, " "));
        assertEquals("AA-BB", ConfigCodec.toDisplayString(payload, (byte) 2, "-"));
        // Field 01 claims a length of 05 but carries only one byte, so nothing is shown; a null
        // payload also shows nothing.
        assertEquals("", ConfigCodec.toDisplayString("0105AA", (byte) 1, " "));
        assertEquals("", ConfigCodec.toDisplayString(null, (byte) 2, " "));
    }
}

package cn.soltera.app.android.marshmallow_home.util;

import java.io.ByteArrayOutputStream;

/**
 * The payload of an extension config: its fields as hex, each a field number, a length and that
 * many bytes, in the order of their numbers. Field 1 is the wireless data (a command of
 * CommandBuilder), field 2 the serial data.
 */
public class ConfigCodec {

    /**
     * The hex digits of the text (other characters skipped) in upper case, two to a byte, the
     * bytes joined by sep; "" for null.
     */
    public static String formatHex(String text, String sep) {
        String digits = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(java.util.Locale.US);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            hex.append(i == 0 ? "" : sep).append(digits, i, Math.min(i + 2, digits.length()));
        }
        return hex.toString();
    }

    /**
     * The field's bytes as hex joined by sep; "" when the payload lacks the field.
     */
    public static String toDisplayString(String payload, byte field, String sep) {
        byte[] bytes = readField(payload, field);
        StringBuilder text = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            text.append(i == 0 ? "" : sep).append(String.format("%02X", bytes[i] & 0xff));
        }
        return text.toString();
    }

    /**
     * The payload with the field set to the hex digits of the text, two to a byte; other
     * characters are skipped.
     */
    public static String withField(String payload, byte field, String hexText) {
        String digits = hexText.replaceAll("[^0-9A-Fa-f]", "");
        byte[] bytes = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, Math.min(2 * i + 2, digits.length())), 16);
        }
        return withCommand(payload, field, bytes);
    }

    public static String withCommand(String payload, byte field, byte[] command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte f = 1; f <= 2; f++) {
            byte[] bytes = f == field ? command : readField(payload, f);
            if (bytes != null) {
                out.write(f);
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : out.toByteArray()) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] readField(String payload, byte field) {
        int i = 0;
        while (payload != null && i + 4 <= payload.length()) {
            int f = Integer.parseInt(payload.substring(i, i + 2), 16);
            int length = Integer.parseInt(payload.substring(i + 2, i + 4), 16);
            if (i + 4 + 2 * length > payload.length()) {
                return null;
            }
            if (f == field) {
                byte[] bytes = new byte[length];
                for (int j = 0; j < length; j++) {
                    bytes[j] = (byte) Integer.parseInt(payload.substring(i + 4 + 2 * j, i + 6 + 2 * j), 16);
                }
                return bytes;
            }
            i += 4 + 2 * length;
        }
        return null;
    }
}
